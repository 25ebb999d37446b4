/*
 * Turns entitlement upload data into multipart parts by acting as a function on Ktor's
 * FormBuilder, so it fits wherever a form-building lambda is expected.
 */
package net.belteria.ticketing.http

import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import net.belteria.ticketing.api.EntitlementUploadData

/** The form parts of an entitlement upload, for formData: annotation, usage and the image file. */
class UploadTicketEntitlementFormData(private val uploadData: EntitlementUploadData) : (FormBuilder) -> Unit {
    override fun invoke(builder: FormBuilder) {
        builder.append("Annotation", uploadData.annotation)
        builder.append("Usage", uploadData.usage)
        // The bytes go as a binary part whose Content-Disposition header names the file.
        builder.append(
            "Image",
            uploadData.image,
            Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"${uploadData.fileName}\"") }
        )
    }
}
