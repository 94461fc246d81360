package shared

/** A media file picked, dropped, pasted or named on the command line for import. */
data class LicenseResult(val absolutePath: String, val name: String)
