package app.healing

/** Which resource of a server its resource view shows. */
enum class ActionsHost { NODE, CONTAINER, DISK }
