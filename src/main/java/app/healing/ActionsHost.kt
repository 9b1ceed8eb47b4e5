package app.healing

/** The kind of host a list of actions belongs to; ActionRunner hands one to its callback. */
enum class ActionsHost
