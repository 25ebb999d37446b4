package net.belteria.ticketing.http

import kotlinx.coroutines.runBlocking
import net.belteria.ticketing.http.model.efa.MunicipalityRequest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EfaModuleTest {
    private val server = TestServer()

    @AfterAll
    fun stop() = server.close()

    @Test
    fun `requestMunicipalities gets the municipalities`() = runBlocking {
        server.reply("""{"municipalities":[{"id":"1","name":"Dresden"}]}""")
        val result = HTTP.EfaModule.requestMunicipalities(server.url("efa/municipalities?q=Dr"))
        assertEquals("GET", server.last.method)
        assertEquals("/efa/municipalities", server.last.path)
        assertEquals("q=Dr", server.last.query)
        assertEquals(listOf(MunicipalityRequest.Municipality("1", "Dresden")), result.getOrThrow().municipalities)
    }
}
