package com.telradex.common.model

import java.util.Hashtable

class ValidationSummary {
    var valid = true

    /**
     * field - The field that had invalid data
     *
     * message - The message error to display
     */
    lateinit var warnings: Hashtable<String, String>
    /**
     * Maps a field name to its ValidationError; Hashtable rejects null keys and values.
     */
    lateinit var errors: Hashtable<String, ValidationError>

    init {
        warnings = Hashtable()
        errors = Hashtable()
    }
}
