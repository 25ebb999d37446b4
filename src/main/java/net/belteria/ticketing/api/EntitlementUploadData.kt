package net.belteria.ticketing.api

/** What an entitlement upload sends: its annotation, its usage and the image file. */
class EntitlementUploadData(
    val annotation: String,
    val usage: Int,
    val fileName: String,
    val image: ByteArray
)
