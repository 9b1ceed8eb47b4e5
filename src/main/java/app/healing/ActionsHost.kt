package app.healing

/** Which resource of a server its resource view shows; ActionRunner hands one to its callback. */
enum class ActionsHost { NODE, CONTAINER, DISK }
