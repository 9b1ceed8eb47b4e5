package app.healing

/** The sections of a server's page. */
enum class AdminScreen { OVERVIEW, ACTIONS, POLICY }
