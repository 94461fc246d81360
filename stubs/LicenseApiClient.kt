// Stand-in for the licence store's server API, which can't be reached from here: it always refuses.
package com.lannotro.murmur

object LicenseApiClient
