/*
 * Adds the suggested name's extension to a saved name unless it already ends with it, ignoring
 * case.
 */
package com.lannotro.murmur

fun appendExtension(suggestedName: String, savedName: String): String {
	val extension = suggestedName.substringAfterLast('.', "")
	if (extension.isEmpty()) return savedName
	return if (savedName.endsWith(".$extension", ignoreCase = true)) {
		savedName
	} else {
		"$savedName.$extension"
	}
}
