package app.healing

/** The key an incident is selected by: its server and its id, so equal ids on two servers differ. */
fun incidentKey(incident: IncidentState): String = "${incident.serverName}|${incident.incidentId}"
