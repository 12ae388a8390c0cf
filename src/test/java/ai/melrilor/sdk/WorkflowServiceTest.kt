package ai.melrilor.sdk

import ai.melrilor.sdk.models.BusinessDocument
import ai.melrilor.sdk.models.KYBData
import ai.melrilor.sdk.models.LinkedIndividual
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.VerificationResult
import ai.melrilor.sdk.models.Workflow
import ai.melrilor.sdk.stubs.BackendStandIn
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 3 to 6: workflow, KYC and KYB submission, verification status; and the Workflow rules. */
@RunWith(RobolectricTestRunner::class)
class WorkflowServiceTest {
    private val backend = BackendStandIn().start()

    @After fun stop() = backend.stop()

    /**
     * Each call mints a new token, so two sessions in one test hold different tokens.
     */
    private fun session(workflowId: String) = Session(backend.mintToken(workflowId))

    /**
     * Any MelrilorError is returned for comparison; a block that succeeds fails the test with
     * AssertionError.
     */
    private fun error(block: suspend () -> Unit): MelrilorError =
        try { runBlocking { block() }; throw AssertionError("no error") } catch (e: MelrilorError) { e }

    /** A KYC submission as the view makes it, with [accessToken] and a drawn ID front ([flatFront]: unreadable). */
    private suspend fun Session.submitKyc(
        accessToken: String = tokens.getAccessToken()!!, workflowId: String = decoded.workflowId, flatFront: Boolean = false
    ): VerificationResult = workflows.submitVerification(
        workflowId = workflowId, clientId = decoded.clientId, config = "ke_national_id",
        idFrontImageUrl = picture(flatFront), idBackImageUrl = picture(), selfieImageUrl = picture(),
        accessToken = accessToken, refreshToken = tokens.getRefreshToken(), organisationId = decoded.organisationId
    )

    /**
     * One business document, plus [individuals] linked people with three pictures each. The
     * default of one stays under the demo workflow's limit of two.
     */
    private suspend fun Session.submitKyb(individuals: Int = 1): VerificationResult {
        val data = KYBData(
            mutableListOf(BusinessDocument("business_registration", "Certificate of Incorporation", picture())),
            MutableList(individuals) { LinkedIndividual(documentType = "ke_national_id", idFrontImage = picture(), idBackImage = picture(), selfieImage = picture()) }
        )
        return workflows.submitKYBVerification(data, decoded.workflowId, decoded.clientId, "business_registration",
            tokens.getAccessToken()!!, tokens.getRefreshToken(), decoded.organisationId)
    }

    @Test fun fetchesAWorkflowAndItsSteps() = runBlocking {
        val session = session("wf-kyc-demo")
        val service = session.workflows
        val workflow = service.getWorkflow("wf-kyc-demo", session.decoded.clientId, session.token)
        assertEquals("wf-kyc-demo", workflow.id)
        assertTrue(workflow.isKYCWorkflow())
        assertEquals(listOf("ke_national_id", "passport"), workflow.documentTypes.map { it.documentCode })
        assertTrue(workflow.requiresSelfie())
        assertEquals("#1E6FD9", workflow.getEffectiveSdkConfig()?.primaryColor)
        assertTrue(service.validateWorkflow(workflow))
        // Steps are split by their required flag: Document Capture and Selfie are required, Age
        // Verification is optional.
        assertEquals(listOf("Document Capture", "Selfie"), service.getRequiredSteps(workflow).map { it.stepName })
        assertEquals(listOf("Age Verification"), service.getOptionalSteps(workflow).map { it.stepName })

        // An unknown workflow id is reported as WorkflowNotFound, with the id in the message.
        val err = error { service.getWorkflow("wf-nope", session.decoded.clientId, session.token) }
        assertEquals(MelrilorError.WorkflowNotFound("Workflow not found: wf-nope"), err)
    }

    @Test fun stepOrderAndValidity() {
        val service = session("wf-kyc-demo").workflows
        // Steps are listed out of order, and C and D have no required flag.
        val workflow = wf("""{"work_flow_id":"w","steps":[{"name":"B","order":2,"required":true},
            {"name":"C","order":3},{"name":"A","order":1,"required":true},{"name":"D","order":0}]}""")
        // Required steps come back sorted by order, A(1) then B(2). Steps without the flag count
        // as optional, sorted D(0) then C(3).
        assertEquals(listOf("A", "B"), service.getRequiredSteps(workflow).map { it.stepName })
        assertEquals(listOf("D", "C"), service.getOptionalSteps(workflow).map { it.stepName })
        // A blank id, or an empty step list, makes the workflow invalid.
        assertFalse(service.validateWorkflow(workflow.copy(id = "")))
        assertFalse(service.validateWorkflow(workflow.copy(steps = emptyList())))
    }

    private fun wf(json: String) = Gson().fromJson(json, Workflow::class.java)

    @Test fun workflowRules() {
        // Only an explicit "kyb" type makes a KYB workflow; an empty workflow counts as KYC.
        assertTrue(wf("""{"workflow_type":"kyb"}""").isKYBWorkflow())
        assertTrue(wf("{}").isKYCWorkflow())
        // Without the field the limit is 5, and an explicit 0 is kept rather than replaced by the
        // default.
        assertEquals(5, wf("{}").getMaxLinkedIndividuals())
        assertEquals(0, wf("""{"max_linked_individuals":0}""").getMaxLinkedIndividuals())

        // With no steps a selfie is required. A liveness step requires one, and a step list
        // without one does not; the step_name key is read as well as name.
        assertTrue(wf("{}").requiresSelfie())
        assertTrue(wf("""{"steps":[{"name":"Passive Liveness Detection"}]}""").requiresSelfie())
        assertFalse(wf("""{"steps":[{"step_name":"Document Capture"}]}""").requiresSelfie())
        val w = wf("{}")
        // A null config requires a selfie, and so does a padded list of numbers. A list with a
        // non-number, and an empty list, do not.
        assertEquals(listOf(true, true, false, false),
            listOf(null, " [1, 2, 3] ", "[1, x, 4]", "[]").map { w.requiresSelfieFromConfig(it) })

        val android = """"android_sdk_configs":{"title":"A"}"""
        val web = """"web_sdk_configs":{"title":"W","colors":{"primary":"#111111"},"primary_color":"#222222","secondary_color":"#333333"}"""
        val rn = """"react_native_sdk_configs":{"title":"R"}"""
        // The Android config wins over web, web over React Native, and an iOS config alone gives
        // no effective config.
        assertEquals("A", wf("{$android,$web,$rn}").getEffectiveSdkConfig()?.title)
        val webConfig = wf("{$web,$rn}").getEffectiveSdkConfig()!!
        // In the web config, colors.primary wins over primary_color, while the secondary colour
        // falls back to secondary_color.
        assertEquals(listOf("W", "#111111", "#333333"), listOf(webConfig.title, webConfig.primaryColor, webConfig.secondaryColor))
        assertEquals("R", wf("{$rn}").getEffectiveSdkConfig()?.title)
        assertNull(wf("""{"ios_sdk_configs":{"title":"I"}}""").getEffectiveSdkConfig())
    }

    @Test fun submitsAKycVerification() = runBlocking {
        val result = session("wf-kyc-demo").submitKyc()
        assertTrue(result.isSuccess)
        assertTrue(result.verificationId!!.startsWith("idv_"))
        assertTrue(result.isValidationPassed)
        assertNotNull(result.extractedData?.documentNumber)
        assertEquals(true, result.photoComparison?.match)
        assertEquals(true, result.liveness?.isLive)
    }

    @Test fun kycRefreshesAnExpiredTokenFirstAndRetriesOnceAfter401() = runBlocking {
        // Stored access token expired: it is replaced before the (otherwise accepted) token is sent.
        val first = session("wf-kyc-demo")
        // The stored access token is backdated, so the service must refresh it before sending,
        // even though the token passed in is still accepted.
        first.tokens.saveAccessToken(first.token, nowSeconds() - 10)
        assertTrue(first.submitKyc(accessToken = first.token).isSuccess)
        assertNotEquals(first.token, first.tokens.getAccessToken())

        // Stored tokens valid but the backend refuses the access token: refresh, then one retry.
        val second = session("wf-kyc-demo")
        backend.revoke(second.token)
        assertTrue(second.submitKyc().isSuccess)
        assertNotEquals(second.token, second.tokens.getAccessToken())
    }

    @Test fun kycErrorReplyBecomesVerificationFailed() {
        val session = session("wf-kyc-demo")
        // The backend's error reply is reported as VerificationFailed carrying the backend's
        // message.
        assertEquals(MelrilorError.VerificationFailed("Workflow not found: wf-nope"), error { session.submitKyc(workflowId = "wf-nope") })
        // Also when it answers the resubmission after a 401 and a successful refresh.
        backend.revoke(session.token)
        assertEquals(MelrilorError.VerificationFailed("Workflow not found: wf-nope"), error { session.submitKyc(workflowId = "wf-nope") })
    }

    @Test fun submitsAKybVerification() = runBlocking {
        val result = session("wf-kyb-demo").submitKyb()
        assertTrue(result.isSuccess)
        assertTrue(result.verificationId!!.startsWith("idv_"))
        assertTrue(result.isValidationPassed)
    }

    @Test fun kybRefusalsAndFailedRefreshAfter401() {
        val session = session("wf-kyb-demo")
        // The demo KYB workflow allows at most two linked individuals, so three are refused with
        // the backend's message.
        assertEquals(MelrilorError.VerificationFailed("At most 2 linked individuals"), error { session.submitKyb(individuals = 3) })

        // With both tokens revoked, the refresh after the 401 fails, and that failure is what
        // reaches the caller.
        backend.revoke(session.token)
        backend.revoke(session.decoded.refreshToken)
        val err = error { session.submitKyb() }
        assertTrue(err is MelrilorError.TokenRefreshFailed && err.message.startsWith("Token refresh failed"))
        // A refusal of the resubmission after a 401 and a successful refresh is reported as such.
        val other = session("wf-kyb-demo")
        backend.revoke(other.token)
        assertEquals(MelrilorError.VerificationFailed("At most 2 linked individuals"), error { other.submitKyb(individuals = 3) })
    }

    @Test fun aCancelledCallerGetsTheCancellationNotAFailure() {
        val kyc = session("wf-kyc-demo")
        val kyb = session("wf-kyb-demo")
        for (submit in listOf<suspend () -> Unit>({ kyc.submitKyc() }, { kyb.submitKyb() })) {
            // The runBlocking scope is cancelled before submit runs, so the call must let
            // CancellationException through instead of turning it into a MelrilorError.
            val thrown = runCatching { runBlocking { cancel(); submit() } }.exceptionOrNull()
            assertTrue("$thrown", thrown is CancellationException)
        }
    }

    @Test fun reportsTheStatusOfASubmission() = runBlocking {
        val session = session("wf-kyc-demo")
        // A flat grey front gives nothing to read, so the OCR check alone fails and the result is
        // "failed".
        val submitted = session.submitKyc(flatFront = true)
        assertEquals("failed", submitted.status)
        assertEquals(listOf("ocr_extraction_incomplete"), submitted.validationFailures.map { it.code })

        val status = session.workflows.getVerificationStatus(submitted.verificationId!!, session.token)
        assertEquals(submitted.verificationId, status.verificationId)
        assertEquals("failed", status.status)
        assertEquals("document unreadable", status.errorDescription)

        // An unknown id is reported as VerificationFailed, with the id in the message.
        assertEquals(MelrilorError.VerificationFailed("Unknown verification id: idv_x"),
            error { session.workflows.getVerificationStatus("idv_x", session.token) })
    }
}
