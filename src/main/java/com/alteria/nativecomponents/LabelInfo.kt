package com.alteria.nativecomponents

/**
 * Branding strings are kept in one place. The folder and file values are bare names, not paths.
 */
object LabelInfo {
    /**
     * Name of the product full short label.
     */
    const val productFullShortName = "Acme Cloud Enterprise"

    /**
     * Label used for spaces.
     */
    const val spacesReplacement = "Spaces"

    /**
     * Name of the Unix appdata folder.
     *
     * Example ~/.acmecloud
     */
    const val appdataFolderUnix = ".acmecloud"
    /**
     * Name of the user settings file
     */
    const val userSettingsFileName = "acmecloud.settings"
}
