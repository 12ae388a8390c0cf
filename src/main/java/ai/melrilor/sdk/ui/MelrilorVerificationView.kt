/*
 * Drives the whole identity-verification flow as one composable state machine: a single
 * currentStep value chooses which screen renders, and every callback moves the flow by reassigning
 * it. On first composition a LaunchedEffect decodes the configured token, stores it, points the
 * API client at the token's URL and fetches the workflow. The workflow then decides between the
 * individual (KYC) path of document, ID front, ID back, selfie and review, and the business (KYB)
 * path of business document, linked individuals and final review. Captured bitmaps live in
 * remembered state, any non-null errorMessage diverts the flow to the error screen, and the SDK
 * instance is cleared when the view leaves composition.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.MelrilorSDK
import ai.melrilor.sdk.models.CaptureMode
import ai.melrilor.sdk.models.DecodedJWT
import ai.melrilor.sdk.models.DocumentTypeOption
import ai.melrilor.sdk.models.KYBData
import ai.melrilor.sdk.models.MelrilorConfig
import ai.melrilor.sdk.models.MelrilorError
import ai.melrilor.sdk.models.VerificationResult
import ai.melrilor.sdk.models.VerificationStep
import ai.melrilor.sdk.models.Workflow
import ai.melrilor.sdk.ui.screens.DocumentTypeSelectionScreen
import ai.melrilor.sdk.ui.screens.ErrorScreen
import ai.melrilor.sdk.ui.screens.KYBBusinessDocumentsReviewScreen
import ai.melrilor.sdk.ui.screens.KYBBusinessDocumentsScreen
import ai.melrilor.sdk.ui.screens.KYBFinalReviewScreen
import ai.melrilor.sdk.ui.screens.KYBIndividualReviewScreen
import ai.melrilor.sdk.ui.screens.KYBLinkedIndividualsScreen
import ai.melrilor.sdk.ui.screens.SuccessScreen
import ai.melrilor.sdk.services.ImageProcessor

import android.Manifest
import android.util.Log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.graphics.Bitmap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared tag for every Log call in this view, so the whole flow can be filtered in logcat with one
 * tag.
 */
private const val TAG = "MelrilorSDK:VerificationView"

/**
 * Main Melrilor Verification Composable
 */
@Composable
fun MelrilorVerificationView(
    config: MelrilorConfig,
    onSuccess: (VerificationResult) -> Unit,
    onError: (MelrilorError) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Context feeds SDK initialization and the content resolver that reads gallery uploads for ID
    // front, ID back, selfie and the business document.
    val context = LocalContext.current
    // Scope tied to this composition; capture, upload and confirm callbacks launch their work in
    // it, so those coroutines are cancelled if the view leaves composition before they finish.
    val scope = rememberCoroutineScope()
    
    // SDK instance
    val sdkInstance = remember { MelrilorSDK.initialize(context, config) }
    
    // State
    val currentStepState = remember { mutableStateOf(VerificationStep.LANDING) }
    var currentStep by currentStepState
    // Null until the initialization fetch succeeds; every workflow?. read below has a fallback
    // while it is null, such as an empty document list, a limit of 5 linked individuals, or the
    // KYC branches of back navigation.
    val workflowState = remember { mutableStateOf<Workflow?>(null) }
    var workflow by workflowState
    // Kept for the selfie decision on ID_BACK, which falls back to the token's config only when
    // neither the host config nor the workflow steps answer.
    val decodedJWTState = remember { mutableStateOf<DecodedJWT?>(null) }
    var decodedJWT by decodedJWTState
    val accessTokenState = remember { mutableStateOf<String?>(null) }
    var accessToken by accessTokenState
    // Document code for the KYC path: seeded from the token's config when non-empty, replaced by a
    // pick on DOCUMENT_SELECTION, and passed to getNextStepAfterLanding to choose the step after
    // landing.
    val selectedDocConfigState = remember { mutableStateOf<String?>(null) }
    var selectedDocConfig by selectedDocConfigState
    // KYC captures only; the KYB linked-individual path writes the currentIndividual fields
    // instead, so the two paths do not overwrite each other's images.
    val idFrontImageState = remember { mutableStateOf<Bitmap?>(null) }
    var idFrontImage by idFrontImageState
    val idBackImageState = remember { mutableStateOf<Bitmap?>(null) }
    var idBackImage by idBackImageState
    val selfieImageState = remember { mutableStateOf<Bitmap?>(null) }
    var selfieImage by selfieImageState
    // While true, the top-level when shows the Initializing spinner for every step except
    // PROCESSING.
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    // Any non-null value sends the flow to ERROR through the second branch of the top-level when,
    // so permission denial, upload failures and init failures all end on the error screen. It has
    // to be cleared in the same handler that leaves ERROR, or the flow bounces straight back.
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // Read by SUCCESS and COMPLETE, which fall back to a plain completion message while it is
    // null; their try-again action clears it.
    val verificationResultState = remember { mutableStateOf<VerificationResult?>(null) }
    var verificationResult by verificationResultState
    // Typed error for the ERROR screen; when null, the redirect effect or the ERROR branch wraps
    // errorMessage in an error instead.
    val currentErrorState = remember { mutableStateOf<MelrilorError?>(null) }
    var currentError by currentErrorState
    
    // Permissions
    var cameraPermissionGranted by remember { mutableStateOf(false) }
    
    // KYB State
    val kybDataState = remember { mutableStateOf(KYBData()) }
    var kybData by kybDataState
    // Business document type picked on KYB_BUSINESS_DOCUMENTS; camera capture and upload of the
    // business document do nothing until it is set.
    val selectedBusinessDocTypeState = remember { mutableStateOf<DocumentTypeOption?>(null) }
    var selectedBusinessDocType by selectedBusinessDocTypeState
    // Image of the single business document shown on both KYB review screens; kept apart from
    // kybData because a BusinessDocument holds only the encoded image.
    val businessDocBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    var businessDocBitmap by businessDocBitmapState
    // Marks that ID_FRONT is being reused to photograph the business document; ID_FRONT checks it
    // before the KYB-individual and KYC cases, and it is reset after capture or back press.
    val isCapturingBusinessDocumentState = remember { mutableStateOf(false) }
    var isCapturingBusinessDocument by isCapturingBusinessDocumentState
    // Document code of the linked individual in progress. Null means a new individual is being
    // started, so DOCUMENT_SELECTION shows the fixed individual list; a non-null value makes
    // ID_FRONT, ID_BACK and SELFIE store into the currentIndividual fields.
    val currentIndividualDocTypeState = remember { mutableStateOf<String?>(null) }
    var currentIndividualDocType by currentIndividualDocTypeState
    // Scratch images for the linked individual in progress, filled by capture or upload and copied
    // into a LinkedIndividual on confirm; reset when adding, after confirming, and when backing
    // out of an edit.
    val currentIndividualIdFrontState = remember { mutableStateOf<Bitmap?>(null) }
    var currentIndividualIdFront by currentIndividualIdFrontState
    val currentIndividualIdBackState = remember { mutableStateOf<Bitmap?>(null) }
    var currentIndividualIdBack by currentIndividualIdBackState
    // Together with editingIndividualIndex below: a non-null index means confirm replaces that
    // list entry instead of appending, and the review screen is shown in edit mode.
    val currentIndividualSelfieState = remember { mutableStateOf<Bitmap?>(null) }
    var currentIndividualSelfie by currentIndividualSelfieState
    
    // Edit mode state for linked individuals
    val editingIndividualIndexState = remember { mutableStateOf<Int?>(null) }
    var editingIndividualIndex by editingIndividualIndexState
    
    // Permission launcher
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        cameraPermissionGranted = isGranted
        // Grant only records the flag; denial sets the message, which the top-level when turns
        // into the ERROR step with an UnknownError carrying this text.
        if (!isGranted) {
            errorMessage = "Camera permission is required for verification"
        }
    }
    
    // Bumped by try again after a failed initialization, so that the setup below runs again
    var initAttempt by remember { mutableStateOf(0) }

    // Initialize SDK
    LaunchedEffect(initAttempt) {
        // Runs once per entry into composition, and again for each try again after a failed
        // initialization. The order matters: the token is decoded before anything is stored, and
        // the API URL is updated before the workflow fetch.
        try {
            Log.d(TAG, "Initializing SDK...")
            // isLoading starts false, so the first frame renders LANDING with no workflow before
            // this line switches the view to the Initializing spinner.
            isLoading = true
            errorMessage = null
            
            // Decode JWT
            Log.d(TAG, "Decoding JWT token...")
            // A failure here or in any later step lands in the catch below, skipping everything
            // after it, including the workflow fetch.
            val decoded = sdkInstance.getTokenService().decodeJWT(config.token)
            decodedJWT = decoded
            accessToken = config.token
            sdkInstance.setAccessToken(config.token)
            
            // Save tokens to storage
            Log.d(TAG, "Saving tokens to storage...")
            // The access token is persisted with the decoded token's exp as its expiry.
            sdkInstance.getTokenService().saveAccessToken(config.token, decoded.exp)
            
            // Save refresh token if available (from JWT)
            if (decoded.refreshToken != null) {
                // The refresh token is stored with the same exp as the access token.
                sdkInstance.getTokenService().saveRefreshToken(decoded.refreshToken, decoded.exp)
                Log.d(TAG, "Refresh token saved to storage")
            }
            
            Log.d(TAG, "JWT decoded successfully:")
            Log.d(TAG, "  - workflowId: ${decoded.workflowId}")
            Log.d(TAG, "  - clientId: ${decoded.clientId}")
            Log.d(TAG, "  - apiUrl: ${decoded.apiUrl}")
            Log.d(TAG, "  - config: ${decoded.config}")
            
            // Update API service with URL from JWT
            Log.d(TAG, "Updating API service with URL: ${decoded.apiUrl}")
            // Done before getWorkflow so the fetch comes after the API service has been pointed at
            // the URL carried in the token.
            sdkInstance.updateAPIServiceUrl(decoded.apiUrl)
            
            // Fetch workflow
            Log.d(TAG, "Fetching workflow...")
            val workflowService = sdkInstance.getWorkflowService()
            // The workflow and client ids come from the decoded token, and the raw configured
            // token is passed explicitly as the access token for this call.
            val fetchedWorkflow = workflowService.getWorkflow(
                workflowId = decoded.workflowId,
                clientId = decoded.clientId,
                accessToken = config.token
            )
            // Assigning the workflow recomposes every screen that reads it, including the landing
            // screen's workflow and sdkConfig arguments.
            workflow = fetchedWorkflow
            
            // Debug logs for workflow type
            Log.d(TAG, "========================================")
            Log.d(TAG, "WORKFLOW CONFIGURATION")
            Log.d(TAG, "========================================")
            Log.d(TAG, "Workflow name: ${fetchedWorkflow.name}")
            Log.d(TAG, "Workflow type: ${fetchedWorkflow.workflowType}")
            Log.d(TAG, "Is KYB workflow: ${fetchedWorkflow.isKYBWorkflow()}")
            Log.d(TAG, "Is KYC workflow: ${fetchedWorkflow.isKYCWorkflow()}")
            Log.d(TAG, "Max linked individuals: ${fetchedWorkflow.maxLinkedIndividuals}")
            Log.d(TAG, "Document types count: ${fetchedWorkflow.documentTypes.size}")
            fetchedWorkflow.documentTypes.forEach { docType ->
                Log.d(TAG, "  - ${docType.documentCode}: ${docType.documentName}")
            }
            Log.d(TAG, "========================================")
            
            // Warning if workflow_type is missing
            if (fetchedWorkflow.workflowType == null) {
                // Only warns; no step is changed here, so the flow takes whatever path
                // isKYBWorkflow and isKYCWorkflow report for a missing type.
                Log.w(TAG, "⚠️ WARNING: workflow_type not found in API response. Defaulting to KYC flow.")
                Log.w(TAG, "⚠️ For KYB flow, ensure your API returns workflow_type: 'KYB'")
            }
            
            // Set document config from JWT (fallback)
            if (decoded.config != null && decoded.config.isNotEmpty()) {
                // The token's config seeds the KYC document choice only when it is non-empty; an
                // empty or absent value leaves selectedDocConfig null until the user picks one on
                // DOCUMENT_SELECTION.
                selectedDocConfig = decoded.config
                Log.d(TAG, "Using document config from JWT: $selectedDocConfig")
            }
            
            // Cleared last, after workflow and selectedDocConfig are set, so the screens revealed
            // behind the spinner read the fetched values.
            isLoading = false
            Log.d(TAG, "SDK initialization complete!")
        } catch (e: Exception) {
            // A cancelled setup (the view left composition) is no failure to report
            if (e is CancellationException) throw e
            Log.e(TAG, "SDK initialization error: ${e.message}", e)
            isLoading = false
            // A MelrilorError thrown during initialization is kept as is; anything else becomes
            // UnknownError with the exception message, or a fixed text when that message is null.
            val error = when (e) {
                is MelrilorError -> e
                else -> MelrilorError.UnknownError(e.message ?: "Initialization failed")
            }
            // Setting the message routes to ERROR via the top-level when. currentError keeps the
            // typed error passed to onError, so the error screen shows and closes with it.
            currentError = error
            errorMessage = error.message
            // The host is notified as soon as initialization fails, independently of the error
            // screen's close button.
            onError(error)
        }
    }
    
    // Tell the host of each new step
    LaunchedEffect(currentStep) {
        config.onStepChange?.invoke(currentStep)
    }
    
    // Main UI
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Branch order matters: loading wins over error, and both win over the step screens. The
        // BackHandler lives only in the last branch, so during loading or the ERROR redirect frame
        // a back press falls to the host's default handling.
        when {
            // PROCESSING is excluded so it keeps its own branded spinner screen rather than this
            // generic one.
            isLoading && currentStep != VerificationStep.PROCESSING -> {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    CircularProgressIndicator()
                    Text("Initializing...")
                }
            }
            // This branch renders nothing itself; its effect moves currentStep to ERROR, after
            // which errorMessage is still non-null but the condition fails, so the else branch
            // shows ErrorScreen.
            errorMessage != null && currentStep != VerificationStep.ERROR -> {
                // Handle initialization error - set step to ERROR to show ErrorScreen
                LaunchedEffect(errorMessage) {
                    // A typed error already in currentError is kept and only otherwise is the
                    // message wrapped; keyed on errorMessage, so a new message arriving before the
                    // step changes reruns it.
                    if (currentError == null) {
                        currentError = MelrilorError.UnknownError(errorMessage ?: "An error occurred")
                    }
                    currentStep = VerificationStep.ERROR
                }
            }
            else -> {
                // Handle back button press
                BackHandler(enabled = true) {
                    // Back walks one step up each path. Steps not listed, such as LANDING,
                    // PROCESSING, SUCCESS and ERROR, cancel the whole verification through
                    // onCancel.
                    when (currentStep) {
                        VerificationStep.KYB_BUSINESS_DOCUMENTS_REVIEW -> {
                            Log.d(TAG, "Back pressed: KYB_BUSINESS_DOCUMENTS_REVIEW -> KYB_BUSINESS_DOCUMENTS")
                            currentStep = VerificationStep.KYB_BUSINESS_DOCUMENTS
                        }
                        VerificationStep.KYB_LINKED_INDIVIDUALS -> {
                            Log.d(TAG, "Back pressed: KYB_LINKED_INDIVIDUALS -> KYB_BUSINESS_DOCUMENTS_REVIEW")
                            currentStep = VerificationStep.KYB_BUSINESS_DOCUMENTS_REVIEW
                        }
                        VerificationStep.DOCUMENT_SELECTION -> {
                            // Check if this is for KYB linked individual or KYC
                            val isKYBIndividualDocumentSelection = workflow?.isKYBWorkflow() == true && 
                                                                  currentIndividualDocType == null
                            // Same test as the DOCUMENT_SELECTION screen: a KYB workflow with no
                            // individual document chosen yet means the picker was opened from the
                            // linked-individuals list, so back returns there.
                            if (isKYBIndividualDocumentSelection) {
                                Log.d(TAG, "Back pressed: DOCUMENT_SELECTION (KYB individual) -> KYB_LINKED_INDIVIDUALS")
                                currentStep = VerificationStep.KYB_LINKED_INDIVIDUALS
                            } else {
                                Log.d(TAG, "Back pressed: DOCUMENT_SELECTION (KYC) -> LANDING")
                                currentStep = VerificationStep.LANDING
                            }
                        }
                        // ID_FRONT serves three callers, tested in this order: business-document
                        // capture, a KYB individual whose document code is set, then KYC.
                        VerificationStep.ID_FRONT -> {
                            if (isCapturingBusinessDocument) {
                                Log.d(TAG, "Back pressed: ID_FRONT (business document) -> KYB_BUSINESS_DOCUMENTS")
                                // The flag is reset so the next visit to ID_FRONT is not taken for
                                // a business capture.
                                isCapturingBusinessDocument = false
                                currentStep = VerificationStep.KYB_BUSINESS_DOCUMENTS
                            } else {
                                // Check if this is for a KYB individual or KYC
                                val isKYBIndividual = workflow?.isKYBWorkflow() == true && 
                                                      currentIndividualDocType != null
                                // Returns to DOCUMENT_SELECTION with the code cleared, so that
                                // screen lists the fixed individual list again and a pick sets
                                // the individual's code.
                                if (isKYBIndividual) {
                                    Log.d(TAG, "Back pressed: ID_FRONT (KYB individual) -> DOCUMENT_SELECTION")
                                    currentIndividualDocType = null
                                    currentStep = VerificationStep.DOCUMENT_SELECTION
                                } else {
                                    Log.d(TAG, "Back pressed: ID_FRONT (KYC) -> DOCUMENT_SELECTION or PERMISSIONS")
                                    // KYC returns to the picker only when the workflow offers more
                                    // than one document type. For example, two types give
                                    // DOCUMENT_SELECTION, while one type or a null workflow
                                    // (counted as 0) give PERMISSIONS, whose effect immediately
                                    // recomputes the forward step through getNextStepAfterLanding.
                                    currentStep = if ((workflow?.documentTypes?.size ?: 0) > 1) {
                                        VerificationStep.DOCUMENT_SELECTION
                                    } else {
                                        VerificationStep.PERMISSIONS
                                    }
                                }
                            }
                        }
                        // Back from ID_BACK and SELFIE is linear on both paths; captured images
                        // stay in state, so an earlier screen can be redone without losing the
                        // later images.
                        VerificationStep.ID_BACK -> {
                            Log.d(TAG, "Back pressed: ID_BACK -> ID_FRONT")
                            currentStep = VerificationStep.ID_FRONT
                        }
                        VerificationStep.SELFIE -> {
                            Log.d(TAG, "Back pressed: SELFIE -> ID_BACK")
                            currentStep = VerificationStep.ID_BACK
                        }
                        VerificationStep.KYB_INDIVIDUAL_REVIEW -> {
                            // In edit mode the scratch fields hold a copy of an existing entry, so
                            // clearing them and the index discards the edit and leaves the list
                            // untouched. For a new individual, back returns to SELFIE with the
                            // images kept.
                            if (editingIndividualIndex != null) {
                                Log.d(TAG, "Back pressed: KYB_INDIVIDUAL_REVIEW (edit mode) -> KYB_LINKED_INDIVIDUALS")
                                editingIndividualIndex = null
                                currentIndividualDocType = null
                                currentIndividualIdFront = null
                                currentIndividualIdBack = null
                                currentIndividualSelfie = null
                                currentStep = VerificationStep.KYB_LINKED_INDIVIDUALS
                            } else {
                                Log.d(TAG, "Back pressed: KYB_INDIVIDUAL_REVIEW -> SELFIE")
                                currentStep = VerificationStep.SELFIE
                            }
                        }
                        VerificationStep.KYB_FINAL_REVIEW -> {
                            Log.d(TAG, "Back pressed: KYB_FINAL_REVIEW -> KYB_LINKED_INDIVIDUALS")
                            currentStep = VerificationStep.KYB_LINKED_INDIVIDUALS
                        }
                        VerificationStep.REVIEW -> {
                            Log.d(TAG, "Back pressed: REVIEW -> SELFIE")
                            currentStep = VerificationStep.SELFIE
                        }
                        else -> {
                            // For other steps, cancel verification
                            Log.d(TAG, "Back pressed: ${currentStep.name} -> calling onCancel")
                            // onCancel is the host's callback; this view does not reset its own
                            // state before calling it.
                            onCancel()
                        }
                    }
                }
                // Each step maps to one screen, and navigation happens only by assigning
                // currentStep from callbacks or effects, which recomposes into the next branch.
                when (currentStep) {
                    VerificationStep.LANDING -> {
                        // Start requests the camera permission and advances at once, without
                        // waiting for the result; a denial arrives later and diverts the flow to
                        // ERROR through errorMessage.
                        LandingScreen(
                            config = config,
                            sdkConfig = workflow?.getEffectiveSdkConfig(),
                            workflow = workflow,
                            onStart = {
                                // Request camera permission first
                                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                // Navigate to next step
                                currentStep = getNextStepAfterLanding(workflowState, selectedDocConfigState)
                            },
                            onCancel = onCancel
                        )
                    }

                    // INSTRUCTIONS, CAPTURE_METHOD and PERMISSIONS render nothing: a Unit-keyed
                    // effect runs once on entry and forwards to whatever getNextStepAfterLanding
                    // chooses from the workflow and the selected document config.
                    VerificationStep.INSTRUCTIONS -> {
                        // Instructions screen - skip and go to next step
                        LaunchedEffect(Unit) {
                            currentStep = getNextStepAfterLanding(workflowState, selectedDocConfigState)
                        }
                    }
                    VerificationStep.CAPTURE_METHOD -> {
                        // Capture method selection - skip
                        LaunchedEffect(Unit) {
                            currentStep = getNextStepAfterLanding(workflowState, selectedDocConfigState)
                        }
                    }

                    VerificationStep.PERMISSIONS -> {
                        // Permissions handled by camera permission launcher
                        // This step should be skipped automatically via LaunchedEffect
                        LaunchedEffect(Unit) {
                            currentStep = getNextStepAfterLanding(workflowState, selectedDocConfigState)
                        }
                    }

                    // Serves both paths; both the list shown and the state written on selection
                    // depend on whether an individual's document code is still null.
                    VerificationStep.DOCUMENT_SELECTION -> {
                        // Check if this is for KYB linked individual document selection
                        // This is true when we're in KYB workflow and currentIndividualDocType is null
                        // (meaning we're starting a new individual, not editing one)
                        val isKYBIndividualDocumentSelection = workflow?.isKYBWorkflow() == true && 
                                                              currentIndividualDocType == null
                        
                        // For KYB individual document selection, show only: National ID, Passport, Maisha Card
                        val kybIndividualDocTypes = listOf(
                            DocumentTypeOption(
                                documentCode = "ke_national_id",
                                documentName = "National ID",
                                countryName = "Kenya",
                                countryCode = "KE",
                                isSupported = true
                            ),
                            DocumentTypeOption(
                                documentCode = "passport",
                                documentName = "International Passport",
                                countryName = null,
                                countryCode = null,
                                isSupported = true
                            ),
                            DocumentTypeOption(
                                documentCode = "maisha_card",
                                documentName = "Maisha Card",
                                countryName = "Kenya",
                                countryCode = "KE",
                                isSupported = true
                            )
                        )
                        
                        // Example: in a KYB workflow right after onAddIndividual,
                        // currentIndividualDocType is null, so the fixed three-entry list is
                        // shown. A KYC workflow shows workflow.documentTypes, and a missing
                        // workflow shows an empty list.
                        val documentTypesToShow = if (isKYBIndividualDocumentSelection) {
                            Log.d(TAG, "Showing KYB individual document types: National ID, Passport, Maisha Card")
                            kybIndividualDocTypes
                        } else {
                            // For KYC or editing individual, use workflow document types
                            workflow?.documentTypes ?: emptyList()
                        }
                        
                        // Every pick goes to ID_FRONT; for KYB individuals, setting the code is
                        // what makes the following capture steps store into the currentIndividual
                        // fields.
                        DocumentTypeSelectionScreen(
                            documentTypes = documentTypesToShow,
                            onSelect = { docType ->
                                if (isKYBIndividualDocumentSelection) {
                                    currentIndividualDocType = docType.documentCode
                                    Log.d(TAG, "KYB Individual document type selected: ${docType.documentCode}")
                                } else {
                                    // The KYC choice replaces any value seeded from the token's
                                    // config.
                                    selectedDocConfig = docType.documentCode
                                    Log.d(TAG, "Document type selected: ${docType.documentCode}")
                                }
                                currentStep = VerificationStep.ID_FRONT
                            },
                            onCancel = onCancel,
                            customization = config.customization,
                            sdkConfig = workflow?.getEffectiveSdkConfig()
                        )
                    }

                    // The flag is computed during composition, and the callbacks below use the
                    // value from the composition that created them.
                    VerificationStep.ID_FRONT -> {
                        // Check if we're capturing a business document or individual ID
                        //true if a document type was selected during DOCUMENT_SELECTION state
                        val isKYBIndividual = workflow?.isKYBWorkflow() == true && currentIndividualDocType != null
                        // Only the title changes for a business document; the mode and
                        // instructions stay those of an ID front.
                        val cameraTitle = if (isCapturingBusinessDocument) {
                            "Capture Business Document"
                        } else {
                            "Capture ID Front"
                        }
                        
                        CameraCaptureScreen(
                            title = cameraTitle,
                            instructions = "Position your ID within the frame",
                            mode = CaptureMode.ID_FRONT,
                            onCapture = { bitmap ->
                                if (isCapturingBusinessDocument) {
                                    // Store business document and navigate to review
                                    scope.launch {
                                        // A failure leaves the step unchanged and sets
                                        // errorMessage, which routes the flow to ERROR.
                                        processBusinessDocument(selectedBusinessDocTypeState, bitmap, businessDocBitmapState, kybDataState, isCapturingBusinessDocumentState, currentStepState, errorMessageState)
                                    }
                                } else if (isKYBIndividual) {
                                    // KYB individual images go to the scratch fields, leaving the
                                    // KYC images untouched.
                                    currentIndividualIdFront = bitmap
                                    Log.d(TAG, "KYB Individual ID front captured")
                                    currentStep = VerificationStep.ID_BACK
                                } else {
                                    idFrontImage = bitmap
                                    Log.d(TAG, "ID front captured")
                                    currentStep = VerificationStep.ID_BACK
                                }
                            },
                            onCancel = onCancel,
                            sdk = sdkInstance,
                            customization = config.customization,
                            sdkConfig = workflow?.getEffectiveSdkConfig(),
                            showUploadButton = isKYBIndividual,
                            onUploadDocument = if (isKYBIndividual) {
                                { uri ->
                                    scope.launch {
                                        // Gallery upload is offered only to KYB individuals; the
                                        // picked URI is decoded into a bitmap, and a failure
                                        // diverts the flow to ERROR instead of advancing.
                                        loadIdFrontFromUri(uri, context, currentIndividualIdFrontState, currentStepState, errorMessageState)
                                    }
                                }
                            } else null
                        )
                    }

                    VerificationStep.ID_BACK -> {
                        // Check if this is for a KYB individual
                        val isKYBIndividual = workflow?.isKYBWorkflow() == true && currentIndividualDocType != null
                        CameraCaptureScreen(
                            title = "Capture ID Back",
                            instructions = "Position the back of your ID within the frame",
                            mode = CaptureMode.ID_BACK,
                            onCapture = { bitmap ->
                                if (isKYBIndividual) {
                                    currentIndividualIdBack = bitmap
                                    Log.d(TAG, "KYB Individual ID back captured")
                                } else {
                                    idBackImage = bitmap
                                    Log.d(TAG, "ID back captured")
                                }
                                // Check if selfie is required: explicit config, then workflow steps, then JWT config
                                val selfieRequired = if (config.requiresSelfie != null) {
                                    // Selfie rule, first match wins: the host's requiresSelfie,
                                    // then the workflow's steps when there are any, then the
                                    // token's config via the workflow, and otherwise true.
                                    Log.d(TAG, "Using explicit requiresSelfie from config: ${config.requiresSelfie}")
                                    config.requiresSelfie
                                } else if (workflow != null && workflow!!.steps.isNotEmpty()) {
                                    // workflow!! is needed because a delegated state property
                                    // cannot be smart-cast after the null check above.
                                    val fromWorkflow = workflow!!.requiresSelfie()
                                    Log.d(TAG, "Checking workflow steps for selfie: $fromWorkflow")
                                    fromWorkflow
                                } else if (decodedJWT?.config != null) {
                                    // A null workflow yields true here. Example: requiresSelfie is
                                    // null, the workflow has no steps and the token has a config,
                                    // so requiresSelfieFromConfig on that config decides.
                                    val fromConfig = workflow?.requiresSelfieFromConfig(decodedJWT?.config) ?: true
                                    Log.d(TAG, "Checking JWT config for selfie: $fromConfig (config: ${decodedJWT?.config})")
                                    fromConfig
                                } else {
                                    Log.d(TAG, "No selfie config found, defaulting to true")
                                    true
                                }
                                Log.d(TAG, "Selfie required: $selfieRequired")
                                currentStep = if (isKYBIndividual) {
                                    // KYB individuals always go to SELFIE, so selfieRequired only
                                    // affects KYC, where false skips straight to REVIEW.
                                    VerificationStep.SELFIE
                                } else if (selfieRequired) {
                                    VerificationStep.SELFIE
                                } else {
                                    VerificationStep.REVIEW
                                }
                            },
                            onCancel = onCancel,
                            sdk = sdkInstance,
                            customization = config.customization,
                            sdkConfig = workflow?.getEffectiveSdkConfig(),
                            showUploadButton = isKYBIndividual,
                            onUploadDocument = if (isKYBIndividual) {
                                { uri ->
                                    scope.launch {
                                        // An upload on ID_BACK also goes straight to SELFIE,
                                        // following the KYB-individual rule above.
                                        loadIdBackFromUri(uri, context, currentIndividualIdBackState, currentStepState, errorMessageState)
                                    }
                                }
                            } else null
                        )
                    }

                    // After the selfie, KYB individuals go to their own review screen and KYC goes
                    // to REVIEW.
                    VerificationStep.SELFIE -> {
                        // Check if this is for a KYB individual
                        val isKYBIndividual = workflow?.isKYBWorkflow() == true && currentIndividualDocType != null
                        CameraCaptureScreen(
                            title = "Take a Selfie",
                            instructions = "Position your face within the oval",
                            mode = CaptureMode.SELFIE,
                            onCapture = { bitmap ->
                                if (isKYBIndividual) {
                                    currentIndividualSelfie = bitmap
                                    Log.d(TAG, "KYB Individual selfie captured")
                                    currentStep = VerificationStep.KYB_INDIVIDUAL_REVIEW
                                } else {
                                    selfieImage = bitmap
                                    Log.d(TAG, "Selfie captured")
                                    currentStep = VerificationStep.REVIEW
                                }
                            },
                            onCancel = onCancel,
                            sdk = sdkInstance,
                            customization = config.customization,
                            sdkConfig = workflow?.getEffectiveSdkConfig(),
                            showUploadButton = isKYBIndividual,
                            onUploadDocument = if (isKYBIndividual) {
                                { uri ->
                                    scope.launch {
                                        loadSelfie(uri, context, currentIndividualSelfieState, currentStepState, errorMessageState)
                                    }
                                }
                            } else null
                        )
                    }

                    // REVIEW shows only the KYC images; onRetry jumps directly to whatever step
                    // the screen passes back, and submit hands off to submitVerification.
                    VerificationStep.REVIEW -> {
                        ReviewScreen(
                            idFrontImage = idFrontImage,
                            idBackImage = idBackImage,
                            selfieImage = selfieImage,
                            onSubmit = {
                                submitVerification(scope, sdkInstance, isLoadingState, currentStepState, errorMessageState, idFrontImageState, idBackImageState, selfieImageState, selectedDocConfigState, decodedJWTState, accessTokenState, verificationResultState, currentErrorState)
                            },
                            onRetry = { step ->
                                currentStep = step
                            },
                            onCancel = onCancel,
                            customization = config.customization,
                            sdkConfig = workflow?.getEffectiveSdkConfig()
                        )
                    }

                    // Reachable while isLoading is true, because the top-level when excludes this
                    // step from the Initializing spinner.
                    VerificationStep.PROCESSING -> {
                        // Processing screen: spinner with "Verifying your identity..." message
                        val customization = config.customization
                        // The theme's primary color wins over the top-level primaryColor, then the
                        // fixed fallback. parseColor throws IllegalArgumentException for text it
                        // cannot parse, which the catch turns into the same fallback.
                        val primaryColor = try {
                            val colorString = customization?.theme?.primaryColor 
                                ?: customization?.primaryColor 
                                ?: "#f97316"
                            Color(android.graphics.Color.parseColor(colorString))
                        } catch (e: Exception) {
                            Color(0xFFf97316) // Default orange
                        }
                        
                        // The background is fixed; only the spinner color follows the
                        // customization.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color(0xFFFFF9ED)), // Light orange background
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(24.dp)
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(48.dp),
                                    color = primaryColor,
                                    strokeWidth = 4.dp
                                )
                                
                                Text(
                                    text = "Verifying your identity...",
                                    color = Color.Black,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }

                    // SUCCESS and COMPLETE render the same screen when a result exists; onDone
                    // hands the result to the host.
                    VerificationStep.SUCCESS -> {
                        val result = verificationResult
                        if (result != null) {
                            SuccessScreen(
                                result = result,
                                customization = config.customization,
                                selfieImage = selfieImage,
                                onDone = {
                                    onSuccess(result)
                                },
                                onTryAgain = if (!result.isValidationPassed) {
                                    {
                                        // Try-again is offered only when validation failed. It
                                        // clears the KYC images, the result and the message and
                                        // restarts at LANDING; the workflow, the token and the KYB
                                        // data stay as they are.
                                        idFrontImage = null
                                        idBackImage = null
                                        selfieImage = null
                                        verificationResult = null
                                        errorMessage = null
                                        currentStep = VerificationStep.LANDING
                                    }
                                } else null
                            )
                        } else {
                            // Fallback if result is missing
                            Column(
                                modifier = Modifier.fillMaxSize(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                // Without a result, the fallback's Done button calls onCancel
                                // rather than onSuccess, since there is no result to pass.
                                Text("Verification Complete!", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(16.dp))
                                Button(onClick = onCancel) {
                                    Text("Done")
                                }
                            }
                        }
                    }

                    VerificationStep.ERROR -> {
                        // A typed currentError wins; otherwise VerificationFailed wraps
                        // errorMessage, or a fixed text when both are null. Entering through the
                        // errorMessage redirect always fills currentError first, so this fallback
                        // only covers ERROR reached some other way.
                        val error = currentError ?: MelrilorError.VerificationFailed(
                            errorMessage ?: "Verification failed"
                        )
                        // The try-again action clears both the error and the message before
                        // returning to LANDING, since a leftover errorMessage would make the
                        // redirect branch send the flow straight back to ERROR. Close reports the
                        // shown error to the host and leaves the view on ERROR.
                        ErrorScreen(
                            error = error,
                            onRetry = {
                                currentError = null
                                errorMessage = null
                                // Without a workflow the initialization failed: run it again
                                if (workflow == null) initAttempt++
                                currentStep = VerificationStep.LANDING
                            },
                            onClose = {
                                onError(error)
                            },
                            customization = config.customization
                        )
                    }

                    // Mirrors SUCCESS; only the fallback differs, with padding and a green title.
                    VerificationStep.COMPLETE -> {
                        val result = verificationResult
                        if (result != null) {
                            SuccessScreen(
                                result = result,
                                customization = config.customization,
                                selfieImage = selfieImage,
                                onDone = {
                                    onSuccess(result)
                                },
                                onTryAgain = if (!result.isValidationPassed) {
                                    {
                                        idFrontImage = null
                                        idBackImage = null
                                        selfieImage = null
                                        verificationResult = null
                                        errorMessage = null
                                        currentStep = VerificationStep.LANDING
                                    }
                                } else null
                            )
                        } else {
                            // Fallback if result is missing
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    "Verification Complete!",
                                    color = Color(0xFF17D27C),
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(Modifier.height(16.dp))
                                Button(onClick = onCancel) {
                                    Text("Done")
                                }
                            }
                        }
                    }

                    // KYB screens
                    VerificationStep.KYB_BUSINESS_DOCUMENTS -> {
                        // Business document types come from the workflow; the first stored
                        // business document, if any, is passed so the screen can show the current
                        // choice.
                        KYBBusinessDocumentsScreen(
                            businessDocumentTypes = workflow?.documentTypes ?: emptyList(),
                            selectedDocumentInfo = kybData.businessDocuments.firstOrNull(),
                            onDocumentTypeSelected = { docType ->
                                selectedBusinessDocType = docType
                                Log.d(TAG, "Business doc type selected: ${docType.documentName}")
                            },
                            onCaptureDocument = {
                                selectedBusinessDocType?.let { docType ->
                                    Log.d(TAG, "Starting camera capture for business document: ${docType.documentName}")
                                    // Capture reuses the ID_FRONT camera with the business flag
                                    // set; with no type selected, the let skips and nothing
                                    // happens.
                                    isCapturingBusinessDocument = true
                                    currentStep = VerificationStep.ID_FRONT
                                }
                            },
                            onUploadDocument = { uri ->
                                selectedBusinessDocType?.let { docType ->
                                    scope.launch {
                                        // Upload decodes the picked image for display and stores
                                        // it encoded, with the same single-document replacement
                                        // as camera capture.
                                        uploadBusinessDocument(uri, context, docType, businessDocBitmapState, kybDataState, currentStepState, errorMessageState)
                                    }
                                }
                            },
                            onContinue = {
                                currentStep = VerificationStep.KYB_BUSINESS_DOCUMENTS_REVIEW
                            },
                            onRemoveDocument = {
                                // A new KYBData, so the state write is observed.
                                kybData = kybData.copy(businessDocuments = mutableListOf())
                                businessDocBitmap = null
                                selectedBusinessDocType = null
                            },
                            onCancel = onCancel,
                            customization = config.customization,
                            sdkConfig = workflow?.getEffectiveSdkConfig()
                        )
                    }
                    
                    // Renders nothing when no business document exists, for example after Continue
                    // with none chosen or after removal; back still returns to
                    // KYB_BUSINESS_DOCUMENTS.
                    VerificationStep.KYB_BUSINESS_DOCUMENTS_REVIEW -> {
                        val businessDoc = kybData.businessDocuments.firstOrNull()
                        if (businessDoc != null) {
                            KYBBusinessDocumentsReviewScreen(
                                businessDocument = businessDoc,
                                frontImage = businessDocBitmap,
                                onEdit = {
                                    currentStep = VerificationStep.KYB_BUSINESS_DOCUMENTS
                                },
                                onContinue = {
                                    currentStep = VerificationStep.KYB_LINKED_INDIVIDUALS
                                },
                                onCancel = onCancel,
                                customization = config.customization,
                                sdkConfig = workflow?.getEffectiveSdkConfig()
                            )
                        }
                    }
                    
                    // The limit defaults to 5 when the workflow is missing. Add resets all scratch
                    // fields and the edit index, so DOCUMENT_SELECTION shows the individual list
                    // and confirm appends; remove drops the first equal entry into a new list, so
                    // the state write is observed.
                    VerificationStep.KYB_LINKED_INDIVIDUALS -> {
                        KYBLinkedIndividualsScreen(
                            linkedIndividuals = kybData.linkedIndividuals,
                            maxLinkedIndividuals = workflow?.getMaxLinkedIndividuals() ?: 5,
                            onAddIndividual = {
                                editingIndividualIndex = null
                                currentIndividualDocType = null
                                currentIndividualIdFront = null
                                currentIndividualIdBack = null
                                currentIndividualSelfie = null
                                currentStep = VerificationStep.DOCUMENT_SELECTION
                            },
                            onRemoveIndividual = { individual ->
                                kybData = kybData.copy(linkedIndividuals = (kybData.linkedIndividuals - individual).toMutableList())
                            },
                            onEditIndividual = { individual ->
                                scope.launch {
                                    // The entry's data is copied into the scratch fields and the
                                    // review opens in edit mode.
                                    editIndividual(individual, kybDataState, editingIndividualIndexState, currentIndividualDocTypeState, currentIndividualIdFrontState, currentIndividualIdBackState, currentIndividualSelfieState, currentStepState, errorMessageState)
                                }
                            },
                            onContinue = {
                                currentStep = VerificationStep.KYB_FINAL_REVIEW
                            },
                            onCancel = onCancel,
                            customization = config.customization,
                            sdkConfig = workflow?.getEffectiveSdkConfig()
                        )
                    }
                    
                    // Shows the document code itself, or Unknown when none is set. Because the
                    // code is still set, each retake routes through the KYB-individual capture
                    // branches, so retaking the front walks through back and selfie again before
                    // returning here.
                    VerificationStep.KYB_INDIVIDUAL_REVIEW -> {
                        KYBIndividualReviewScreen(
                            documentName = currentIndividualDocType ?: "Unknown",
                            idFrontImage = currentIndividualIdFront,
                            idBackImage = currentIndividualIdBack,
                            selfieImage = currentIndividualSelfie,
                            onRetakeIdFront = {
                                currentStep = VerificationStep.ID_FRONT
                            },
                            onRetakeIdBack = {
                                currentStep = VerificationStep.ID_BACK
                            },
                            onRetakeSelfie = {
                                currentStep = VerificationStep.SELFIE
                            },
                            onConfirm = {
                                currentIndividualDocType?.let { docType ->
                                    scope.launch {
                                        // Confirm needs a document code; with null, the let skips.
                                        // Replace the edited individual or append a new one; all
                                        // scratch state is reset after saving, so the next add
                                        // starts clean and DOCUMENT_SELECTION again shows the
                                        // individual list.
                                        saveLinkedIndividual(docType, currentIndividualIdFrontState, currentIndividualIdBackState, currentIndividualSelfieState, editingIndividualIndexState, kybDataState, currentIndividualDocTypeState, currentStepState)
                                    }
                                }
                            },
                            onCancel = onCancel,
                            customization = config.customization,
                            sdkConfig = workflow?.getEffectiveSdkConfig(),
                            isEditing = editingIndividualIndex != null
                        )
                    }
                    
                    // Renders only when a business document exists; the edit actions jump back
                    // into the earlier KYB steps and keep the collected data.
                    VerificationStep.KYB_FINAL_REVIEW -> {
                        val businessDoc = kybData.businessDocuments.firstOrNull()
                        if (businessDoc != null) {
                            KYBFinalReviewScreen(
                                businessDocument = businessDoc,
                                businessDocumentImage = businessDocBitmap,
                                linkedIndividuals = kybData.linkedIndividuals,
                                onEditBusinessDocument = {
                                    currentStep = VerificationStep.KYB_BUSINESS_DOCUMENTS
                                },
                                onEditLinkedIndividuals = {
                                    currentStep = VerificationStep.KYB_LINKED_INDIVIDUALS
                                },
                                onSubmit = {
                                    submitKYBVerification(scope, sdkInstance, isLoadingState, currentStepState, errorMessageState, kybDataState, accessTokenState, decodedJWTState, verificationResultState, currentErrorState)
                                },
                                onCancel = onCancel,
                                customization = config.customization,
                                sdkConfig = workflow?.getEffectiveSdkConfig()
                            )
                        }
                    }
                    
                    // Not used as a screen; entering it forwards once to the linked-individuals
                    // list.
                    VerificationStep.KYB_INDIVIDUAL_DOCUMENTS -> {
                        // Skip this step and return to linked individuals list
                        LaunchedEffect(Unit) {
                            currentStep = VerificationStep.KYB_LINKED_INDIVIDUALS
                        }
                    }

                    else -> {
                    }
                }
            }
        }
    }
    
    // Cleanup on dispose
    DisposableEffect(Unit) {
        // The instance comes from a keyless remember, so it is created once per entry into
        // composition and cleared here once; a different config on a later recomposition neither
        // re-initializes it nor clears it.
        SdkInstanceDisposable(sdkInstance)
    }
}

/*
 * Wraps each of the verification screen's Compose MutableState holders in a private read and write
 * pair. Each function takes the holder as a parameter instead of capturing it, so the functions
 * keep no state of their own and act only on the instance passed in. Reads return the current
 * value and writes replace it. Because these are snapshot states, Compose sees a write, and any
 * composition that read the same holder is scheduled to recompose. Being private, the pairs can
 * only be called from within this file.
 */

// Paired read and write accessors for the screen's remembered state values.

private fun getCurrentStep(currentStep: MutableState<VerificationStep>): VerificationStep =
    currentStep.value

/**
 * The new step is visible to every reader of this same holder instance, and a different holder
 * passed in is left unchanged.
 */
private fun setCurrentStep(currentStep: MutableState<VerificationStep>, value: VerificationStep) {
    currentStep.value = value
}

private fun getWorkflow(workflow: MutableState<Workflow?>): Workflow? =
    workflow.value

/**
 * Null means no workflow is loaded yet, so callers of getWorkflow must handle a null result.
 */
private fun setWorkflow(workflow: MutableState<Workflow?>, value: Workflow?) {
    workflow.value = value
}

private fun getDecodedJWT(decodedJWT: MutableState<DecodedJWT?>): DecodedJWT? =
    decodedJWT.value

/**
 * Writing null clears the decoded token, so callers of getDecodedJWT must handle a null result.
 */
private fun setDecodedJWT(decodedJWT: MutableState<DecodedJWT?>, value: DecodedJWT?) {
    decodedJWT.value = value
}

private fun getAccessToken(accessToken: MutableState<String?>): String? =
    accessToken.value

/**
 * Null is stored as given, so a null from getAccessToken means no token is currently held.
 */
private fun setAccessToken(accessToken: MutableState<String?>, value: String?) {
    accessToken.value = value
}

// Document config
private fun getSelectedDocConfig(selectedDocConfig: MutableState<String?>): String? =
    selectedDocConfig.value

/**
 * The string is stored without any check against the available document options.
 */
private fun setSelectedDocConfig(selectedDocConfig: MutableState<String?>, value: String?) {
    selectedDocConfig.value = value
}

// Captured images
private fun getIdFrontImage(idFrontImage: MutableState<Bitmap?>): Bitmap? =
    idFrontImage.value

/**
 * Stores the Bitmap reference passed in, and writing null is the way to drop the captured front
 * image.
 */
private fun setIdFrontImage(idFrontImage: MutableState<Bitmap?>, value: Bitmap?) {
    idFrontImage.value = value
}

private fun getIdBackImage(idBackImage: MutableState<Bitmap?>): Bitmap? =
    idBackImage.value

/**
 * Independent of the front image, so writing one side never clears or replaces the other.
 */
private fun setIdBackImage(idBackImage: MutableState<Bitmap?>, value: Bitmap?) {
    idBackImage.value = value
}

private fun getSelfieImage(selfieImage: MutableState<Bitmap?>): Bitmap? =
    selfieImage.value

/**
 * Writing null removes the selfie while leaving both ID images as they are.
 */
private fun setSelfieImage(selfieImage: MutableState<Bitmap?>, value: Bitmap?) {
    selfieImage.value = value
}

// UI State
private fun getLoading(isLoading: MutableState<Boolean>): Boolean =
    isLoading.value

/**
 * Nothing in these accessors resets the flag, so it keeps the last written value until another
 * write.
 */
private fun setLoading(isLoading: MutableState<Boolean>, value: Boolean) {
    isLoading.value = value
}

private fun getErrorMessage(errorMessage: MutableState<String?>): String? =
    errorMessage.value

/**
 * Null means no message to show.
 */
private fun setErrorMessage(errorMessage: MutableState<String?>, value: String?) {
    errorMessage.value = value
}

private fun getVerificationResult(verificationResult: MutableState<VerificationResult?>): VerificationResult? =
    verificationResult.value

/**
 * Null means no result is held yet.
 */
private fun setVerificationResult(verificationResult: MutableState<VerificationResult?>, value: VerificationResult?) {
    verificationResult.value = value
}

private fun getCurrentError(currentError: MutableState<MelrilorError?>): MelrilorError? =
    currentError.value

/**
 * This is kept apart from the errorMessage string, so writing one leaves the other unchanged.
 */
private fun setCurrentError(currentError: MutableState<MelrilorError?>, value: MelrilorError?) {
    currentError.value = value
}

// Camera permission state
private fun getCameraPermissionGranted(cameraPermissionGranted: MutableState<Boolean>): Boolean =
    cameraPermissionGranted.value

/**
 * Only records the flag and does not request or check the permission itself.
 */
private fun setCameraPermissionGranted(cameraPermissionGranted: MutableState<Boolean>, value: Boolean) {
    cameraPermissionGranted.value = value
}

// KYB-specific state
private fun getKybData(kybData: MutableState<KYBData>): KYBData =
    kybData.value

/**
 * Replaces the held KYB data as a whole.
 */
private fun setKybData(kybData: MutableState<KYBData>, value: KYBData) {
    kybData.value = value
}

// KYB document capture state
private fun getSelectedBusinessDocType(selectedBusinessDocType: MutableState<DocumentTypeOption?>): DocumentTypeOption? =
    selectedBusinessDocType.value

/**
 * Null means no document type option is picked yet.
 */
private fun setSelectedBusinessDocType(selectedBusinessDocType: MutableState<DocumentTypeOption?>, value: DocumentTypeOption?) {
    selectedBusinessDocType.value = value
}

private fun getBusinessDocBitmap(businessDocBitmap: MutableState<Bitmap?>): Bitmap? =
    businessDocBitmap.value

/**
 * A null write drops the captured business document image.
 */
private fun setBusinessDocBitmap(businessDocBitmap: MutableState<Bitmap?>, value: Bitmap?) {
    businessDocBitmap.value = value
}

private fun getIsCapturingBusinessDocument(isCapturingBusinessDocument: MutableState<Boolean>): Boolean =
    isCapturingBusinessDocument.value

/**
 * Only the flag changes, and any captured bitmap is kept.
 */
private fun setIsCapturingBusinessDocument(isCapturingBusinessDocument: MutableState<Boolean>, value: Boolean) {
    isCapturingBusinessDocument.value = value
}

// Individual flow state for linked individuals
private fun getCurrentIndividualDocType(currentIndividualDocType: MutableState<String?>): String? =
    currentIndividualDocType.value

/**
 * The linked-individual flow uses holders separate from the main capture ones, so writes here never
 * touch selectedDocConfig.
 */
private fun setCurrentIndividualDocType(currentIndividualDocType: MutableState<String?>, value: String?) {
    currentIndividualDocType.value = value
}

private fun getCurrentIndividualIdFront(currentIndividualIdFront: MutableState<Bitmap?>): Bitmap? =
    currentIndividualIdFront.value

/**
 * Separate from idFrontImage, so setting this leaves the main front capture unchanged.
 */
private fun setCurrentIndividualIdFront(currentIndividualIdFront: MutableState<Bitmap?>, value: Bitmap?) {
    currentIndividualIdFront.value = value
}

private fun getCurrentIndividualIdBack(currentIndividualIdBack: MutableState<Bitmap?>): Bitmap? =
    currentIndividualIdBack.value

/**
 * Null clears only this individual's back image.
 */
private fun setCurrentIndividualIdBack(currentIndividualIdBack: MutableState<Bitmap?>, value: Bitmap?) {
    currentIndividualIdBack.value = value
}

private fun getCurrentIndividualSelfie(currentIndividualSelfie: MutableState<Bitmap?>): Bitmap? =
    currentIndividualSelfie.value

/**
 * Null clears only this individual's selfie and leaves the main selfieImage untouched.
 */
private fun setCurrentIndividualSelfie(currentIndividualSelfie: MutableState<Bitmap?>, value: Bitmap?) {
    currentIndividualSelfie.value = value
}

/*
 * Submits an identity verification from a coroutine. It requires both ID images, encodes them and
 * the optional selfie to base64, resolves the document config, workflow identifiers and tokens,
 * and calls the workflow service. Progress is reported only through the
 * MutableState holders passed in. The step moves to PROCESSING, then to SUCCESS with the result,
 * or to ERROR with a MelrilorError and its message. Every failure, including a missing image, is
 * handled by the single catch block.
 */

// Converts the captured images to base64 and submits them, updating the view state as it goes.
internal fun submitVerification(
    scope: CoroutineScope,
    sdkInstance: MelrilorSDK.SDKInstance,
    isLoading: MutableState<Boolean>,
    currentStep: MutableState<VerificationStep>,
    errorMessage: MutableState<String?>,
    idFrontImage: MutableState<Bitmap?>,
    idBackImage: MutableState<Bitmap?>,
    selfieImage: MutableState<Bitmap?>,
    selectedDocConfig: MutableState<String?>,
    decodedJWT: MutableState<DecodedJWT?>,
    accessToken: MutableState<String?>,
    verificationResult: MutableState<VerificationResult?>,
    currentError: MutableState<MelrilorError?>
) {
    // The work runs in the caller's scope, so this function returns at once, before any result
    // exists.
    scope.launch {
        try {
            isLoading.value = true
            currentStep.value = VerificationStep.PROCESSING
            // Clearing the message here means a retry after an ERROR does not keep showing the old
            // error while processing.
            errorMessage.value = null

            Log.d(TAG, "Starting verification submission...")

            // Convert ID front and back images to base64
            val idFront = idFrontImage.value ?: throw MelrilorError.ImageProcessingError("ID front image missing")
            // Throwing a MelrilorError before any encoding lets the catch block keep it as it is
            // instead of wrapping it in VerificationFailed.
            val idBack = idBackImage.value ?: throw MelrilorError.ImageProcessingError("ID back image missing")

            Log.d(TAG, "Converting images to base64 with optimized compression...")
            val idFrontBase64 = ImageProcessor.idCardToBase64(idFront)
            val idBackBase64 = ImageProcessor.idCardToBase64(idBack)

            Log.d(TAG, "ID Front size: ~${ImageProcessor.getBase64SizeKB(idFrontBase64)}KB")
            Log.d(TAG, "ID Back size: ~${ImageProcessor.getBase64SizeKB(idBackBase64)}KB")

            // Convert selfie image to base64 if available
            val selfieBase64 = selfieImage.value?.let { selfie ->
                ImageProcessor.selfieToBase64(selfie).also { base64 ->
                    Log.d(TAG, "Selfie size: ~${ImageProcessor.getBase64SizeKB(base64)}KB")
                }
            }

            // Use the selected document config
            val configToUse = selectedDocConfig.value ?: "ke_national_id" // Fallback only if nothing was set

            Log.d(TAG, "Submitting verification:")
            Log.d(TAG, "  - selectedDocConfig: ${selectedDocConfig.value}")
            Log.d(TAG, "  - configToUse: $configToUse")
            Log.d(TAG, "  - workflowId: ${decodedJWT.value?.workflowId}")
            Log.d(TAG, "  - clientId: ${decodedJWT.value?.clientId}")

            // Submit verification with base64 images
            val workflowService = sdkInstance.getWorkflowService()

            // Prefer the token held by TokenService over the one captured by the view
            val tokenService = sdkInstance.getTokenService()
            val storedToken = tokenService.getAccessToken()
            val tokenToUse = storedToken ?: accessToken.value ?: ""

            Log.d(TAG, "========== ACCESS TOKEN FOR SUBMIT ==========")
            Log.d(TAG, "Stored token from TokenService: ${if (storedToken != null) "present" else "null"}")
            Log.d(TAG, "Fallback accessToken: ${if (accessToken.value != null) "present" else "null"}")
            // Only the token's presence and length are logged, never its contents.
            Log.d(TAG, "Using token of length ${tokenToUse.length}")
            Log.d(TAG, "==============================================")
            // Missing JWT fields become default values (an empty workflowId or clientId,
            // organisationId 0) rather than an error. The refresh token uses the same order as the
            // access token: TokenService first, then the decoded JWT.
            val result = workflowService.submitVerification(
                workflowId = decodedJWT.value?.workflowId ?: "",
                clientId = decodedJWT.value?.clientId ?: "",
                config = configToUse,
                idFrontImageUrl = idFrontBase64,
                idBackImageUrl = idBackBase64,
                selfieImageUrl = selfieBase64,
                accessToken = tokenToUse,
                refreshToken = tokenService.getRefreshToken() ?: decodedJWT.value?.refreshToken,
                organisationId = decodedJWT.value?.organisationId ?: 0,
                retryCount = 0,
            )

            Log.d(TAG, "Verification submitted successfully!")
            isLoading.value = false
            // The result is stored before the step becomes SUCCESS, so a screen that reacts to
            // SUCCESS can already read it.
            verificationResult.value = result
            currentStep.value = VerificationStep.SUCCESS

        } catch (e: Exception) {
            Log.e(TAG, "Verification submission error: ${e.message}", e)
            isLoading.value = false
            // A MelrilorError passes through unchanged. Any other exception is wrapped: one with
            // message "timeout" becomes VerificationFailed("timeout"), and one with a null message
            // becomes VerificationFailed("Submission failed").
            val error = when (e) {
                is MelrilorError -> e
                else -> MelrilorError.VerificationFailed(e.message ?: "Submission failed")
            }
            // currentError keeps the typed error, while errorMessage carries its text for display.
            // The ERROR step is set last, after both are filled.
            currentError.value = error
            errorMessage.value = error.message
            currentStep.value = VerificationStep.ERROR
        }
    }
}

/*
 * Drives two stages of a verification screen by reading and writing Compose MutableState holders
 * that the caller owns, so composables observing them update as the flow moves.
 * submitKYBVerification launches a coroutine that sets the PROCESSING step, checks the collected
 * business data, sends it through the SDK instance's workflow service and ends on SUCCESS or
 * ERROR. getNextStepAfterLanding picks the first step from the loaded workflow and may store a
 * document selection as a side effect.
 */

/**
 * Thin accessors for the index of the individual being edited; null passes through unchanged.
 */
internal fun getEditingIndividualIndex(editingIndividualIndex: MutableState<Int?>): Int? =
    editingIndividualIndex.value

internal fun setEditingIndividualIndex(editingIndividualIndex: MutableState<Int?>, value: Int?) {
    editingIndividualIndex.value = value
}

/**
 * Submit KYB verification
 */
internal fun submitKYBVerification(
    scope: CoroutineScope,
    sdkInstance: MelrilorSDK.SDKInstance,
    isLoading: MutableState<Boolean>,
    currentStep: MutableState<VerificationStep>,
    errorMessage: MutableState<String?>,
    kybData: MutableState<KYBData>,
    accessToken: MutableState<String?>,
    decodedJWT: MutableState<DecodedJWT?>,
    verificationResult: MutableState<VerificationResult?>,
    currentError: MutableState<MelrilorError?>
) {
    // The work runs in the launched coroutine, so this function returns at once and the outcome is
    // visible only through the state holders.
    scope.launch {
        try {
            // These are set before validation, so even an immediate validation failure passes
            // through PROCESSING before reaching ERROR.
            setLoading(isLoading, true)
            setCurrentStep(currentStep, VerificationStep.PROCESSING)
            setErrorMessage(errorMessage, null)

            Log.d(TAG, "Starting KYB verification submission...")
            Log.d(TAG, "Business documents: ${getKybData(kybData).businessDocuments.size}")
            Log.d(TAG, "Linked individuals: ${getKybData(kybData).linkedIndividuals.size}")

            // Both lists must be non-empty. Throwing here reuses the catch block, so an empty list
            // ends on the ERROR step with this message and never reaches the service.
            if (getKybData(kybData).businessDocuments.isEmpty()) {
                throw MelrilorError.VerificationFailed("No business documents uploaded")
            }
            if (getKybData(kybData).linkedIndividuals.isEmpty()) {
                throw MelrilorError.VerificationFailed("No linked individuals added")
            }

            val workflowService = sdkInstance.getWorkflowService()
            val tokenService = sdkInstance.getTokenService()
            // The token service's stored token comes first, then the screen's token state, then an
            // empty string. The refresh token below follows the same order, falling back to the
            // decoded JWT.
            val tokenToUse = tokenService.getAccessToken() ?: getAccessToken(accessToken) ?: ""

            Log.d(TAG, "========== ACCESS TOKEN FOR KYB SUBMIT ==========")
            Log.d(TAG, "Using token: <redacted, ${tokenToUse.length} chars>")
            Log.d(TAG, "===============================================")

            // Only the first business document's code is sent. For example, codes "a" then "b"
            // send "a".
            val businessDocConfig = getKybData(kybData).businessDocuments.firstOrNull()?.documentCode ?: "business_registration"

            // Missing JWT fields become an empty string for the workflow and client ids, and 0 for
            // the organisation id.
            val result = workflowService.submitKYBVerification(
                getKybData(kybData),
                getDecodedJWT(decodedJWT)?.workflowId ?: "",
                getDecodedJWT(decodedJWT)?.clientId ?: "",
                businessDocConfig,
                tokenToUse,
                tokenService.getRefreshToken() ?: getDecodedJWT(decodedJWT)?.refreshToken,
                getDecodedJWT(decodedJWT)?.organisationId ?: 0,
                true,
                0
            )

            Log.d(TAG, "KYB Verification submitted successfully!")
            setLoading(isLoading, false)
            // The result is stored before the step changes to SUCCESS, so the success screen finds
            // it already set.
            setVerificationResult(verificationResult, result)
            setCurrentStep(currentStep, VerificationStep.SUCCESS)
        } catch (e: Exception) {
            Log.e(TAG, "KYB Verification submission error: ${e.message}", e)
            setLoading(isLoading, false)

            // A MelrilorError is kept as is. Any other exception is wrapped as VerificationFailed,
            // using its message or "KYB Submission failed" when it has none.
            val error = if (e is MelrilorError) e
            else MelrilorError.VerificationFailed(e.message ?: "KYB Submission failed")

            setCurrentError(currentError, error)
            setErrorMessage(errorMessage, error.message)
            setCurrentStep(currentStep, VerificationStep.ERROR)
        }
    }
}

/**
 * Determine what the next step would be after the landing screen
 */
internal fun getNextStepAfterLanding(
    workflow: MutableState<Workflow?>,
    selectedDocConfig: MutableState<String?>
): VerificationStep {
    val docTypes = getWorkflow(workflow)?.documentTypes ?: emptyList()
    val isKYB = getWorkflow(workflow)?.isKYBWorkflow() ?: false

    Log.d(TAG, "========== DETERMINING NEXT STEP AFTER LANDING ==========")
    Log.d(TAG, "Workflow type: ${getWorkflow(workflow)?.workflowType}")
    Log.d(TAG, "Is KYB workflow: $isKYB")
    Log.d(TAG, "Document types count: ${docTypes.size}")
    Log.d(TAG, "Selected doc config: ${getSelectedDocConfig(selectedDocConfig)}")
    Log.d(TAG, "=========================================================")

    // Branch order matters: a KYB workflow goes to business documents however many document types
    // it lists, and a null workflow falls through to the last branch.
    return when {
        isKYB -> {
            Log.d(TAG, "✅ KYB workflow detected - going to KYB_BUSINESS_DOCUMENTS")
            VerificationStep.KYB_BUSINESS_DOCUMENTS
        }

        docTypes.size > 1 -> {
            Log.d(TAG, "✅ Multiple document types - going to DOCUMENT_SELECTION")
            VerificationStep.DOCUMENT_SELECTION
        }

        docTypes.size == 1 -> {
            // With exactly one type, its code becomes the selection, so the flow can skip
            // DOCUMENT_SELECTION.
            setSelectedDocConfig(selectedDocConfig, docTypes[0].documentCode)
            Log.d(TAG, "✅ Single document type auto-selected: ${getSelectedDocConfig(selectedDocConfig)} - going to ID_FRONT")
            VerificationStep.ID_FRONT
        }

        else -> {
            // With zero types, the selected config keeps whatever value it already held.
            Log.d(TAG, "✅ No document types from API - going to ID_FRONT")
            VerificationStep.ID_FRONT
        }
    }
}
