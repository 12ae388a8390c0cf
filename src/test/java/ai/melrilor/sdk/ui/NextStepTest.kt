/*
 * The step after landing: KYB goes to the business documents, several document types to the
 * selection, one type is chosen for the user, and none keeps the token's choice.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.DocumentTypeOption
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.models.Workflow
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NextStepTest {
    private val passport = DocumentTypeOption(documentCode = "passport", documentName = "Passport")

    // A state write outside composition posts Compose's apply to the main looper: run it before the
    // looper is reset, or Compose's main dispatcher stays stuck for every later test.
    @After fun runPostedWork() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun nextStepFollowsTheWorkflowsTypeAndDocumentTypes() {
        val selected = mutableStateOf<String?>("from_token")
        val kyb = Workflow(workflowType = "KYB", documentTypes = listOf(passport, passport))
        assertEquals(VerificationStep.KYB_BUSINESS_DOCUMENTS, getNextStepAfterLanding(mutableStateOf(kyb), selected))
        val twoTypes = Workflow(documentTypes = listOf(passport, passport.copy(documentCode = "ke_national_id")))
        assertEquals(VerificationStep.DOCUMENT_SELECTION, getNextStepAfterLanding(mutableStateOf(twoTypes), selected))
        assertEquals("from_token", selected.value)

        assertEquals(VerificationStep.ID_FRONT, getNextStepAfterLanding(mutableStateOf(Workflow()), selected))
        assertEquals("from_token", selected.value)
        assertEquals(VerificationStep.ID_FRONT, getNextStepAfterLanding(mutableStateOf(Workflow(documentTypes = listOf(passport))), selected))
        assertEquals("passport", selected.value)
    }
}
