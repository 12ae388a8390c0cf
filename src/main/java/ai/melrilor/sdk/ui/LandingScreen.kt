/*
 * Draws the verification welcome screen from branding values and a workflow, and hands the user's
 * choice back through callbacks. LandingScreen resolves colors and texts by taking the
 * API-supplied SdkConfig value first, then the local customization, then a built-in default. It
 * then stacks a gradient header holding a logo under a white card that lists numbered steps.
 * VerificationStepRow draws one numbered row, and DataComplianceSection draws a fixed notice.
 * Nothing is held between recompositions except the card's scroll state, so every value is
 * recomputed from the parameters on each pass.
 */
package ai.melrilor.sdk.ui

import ai.melrilor.sdk.models.MelrilorConfig
import ai.melrilor.sdk.models.SdkConfig
import ai.melrilor.sdk.models.Workflow
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Log tag for the two Log.d calls in LandingScreen; both run on every recomposition because they
 * sit directly in the composable body.
 */
private const val TAG = "MelrilorSDK:LandingScreen"

/**
 * Landing Screen
 *
 * Modern integration welcome screen that guides users through the verification process.
 * Features: Gradient header card, verification steps, data compliance section, rounded start button.
 *
 * @param config MelrilorSDK configuration
 * @param sdkConfig SDK config from API for branding (logo, title, colors)
 * @param workflow Optional workflow to determine KYC vs KYB flow
 * @param onStart Callback when user starts verification
 * @param onCancel Callback when user cancels
 * @param modifier Optional modifier
 */
@Composable
fun LandingScreen(
    config: MelrilorConfig,
    sdkConfig: SdkConfig? = null,
    workflow: Workflow? = null,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Nullable, so every read below uses a safe call and a missing customization simply falls
    // through to the next source or the default.
    val customization = config.customization
    // Needed only to build the Coil ImageRequest for the logo.
    val context = LocalContext.current

    // Debug: Log the sdkConfig to see what API returned
    Log.d(TAG, "SdkConfig from API: logo=${sdkConfig?.logo}, title=${sdkConfig?.title}, primaryColor=${sdkConfig?.primaryColor}")

    // Get colors - prioritize API sdkConfig colors over SDK config colors
    val primaryColor = try {
        // A non-null value that parseColor rejects does not fall back to the customization color;
        // the exception jumps straight to the catch constant, so an invalid API color hides a
        // valid local one.
        val colorStr = sdkConfig?.primaryColor
            ?: customization?.primaryColor
            ?: "#f97316"  // Modern orange accent
        // parseColor throws IllegalArgumentException for strings it cannot read, which the catch
        // below turns into the same constant as the default string.
        Color(android.graphics.Color.parseColor(colorStr))
    } catch (e: Exception) {
        Color(0xFFf97316)
    }

    // Secondary color for gradient
    val secondaryColor = try {
        // Same lookup order and failure rule as primaryColor; the two colors form the top and
        // bottom of the header gradient.
        val colorStr = sdkConfig?.secondaryColor
            ?: customization?.secondaryColor
            ?: "#ea580c"
        // Any parse failure here, including a bad customization value, ends in the catch constant
        // rather than in another source.
        Color(android.graphics.Color.parseColor(colorStr))
    } catch (e: Exception) {
        Color(0xFFea580c)
    }

    // Button text color
    val buttonTextColor = try {
        // Used only as the start button's content color, so it must contrast with primaryColor,
        // which fills the button.
        val colorStr = sdkConfig?.buttonTextColor
            ?: customization?.buttonTextColor
            ?: "#FFFFFF"
        // Falls back to Color.White on any parse failure.
        Color(android.graphics.Color.parseColor(colorStr))
    } catch (e: Exception) {
        Color.White
    }

    // Get branding values - prioritize API sdkConfig values
    val logoUrl = sdkConfig?.logo ?: customization?.logoUrl
    // Each field is a separate chain, so an API config that has a title but no tagline can mix the
    // API title with a local tagline. customization.title wins over customization.landingTitle
    // when both are set.
    val title = sdkConfig?.title ?: customization?.title ?: customization?.landingTitle ?: "Your Company Name"
    // The tagline uses the same order as the title, trying tagline before landingSubtitle.
    val tagline = sdkConfig?.tagline ?: customization?.tagline ?: customization?.landingSubtitle ?: "Tagline to be placed here!"
    // The button label is shown exactly as it is resolved here, with no case change.
    val getStartedText = sdkConfig?.getStartedButtonText ?: customization?.getStartedButtonText ?: "GET STARTED"

    // Logs the resolved values rather than the raw inputs, so it shows which source won.
    Log.d(TAG, "Using branding: logo=$logoUrl, title=$title")

    // The header takes the top 35% of the height and the card the bottom 72%, so they overlap by
    // 7%. On an 800dp screen the header ends at 280dp and the card starts at 224dp, covering 56dp
    // of the gradient. The card is declared later, so it draws on top.
    Box(
        modifier = modifier
            .fillMaxSize()
    ) {
        // === GRADIENT HEADER WITH LOGO ===
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.35f)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(primaryColor, secondaryColor)
                    )
                )
        ) {
            // Logo centered in header
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(top = 40.dp)
            ) {
                // A null URL shows the placeholder box. Any non-null string, even one that fails
                // to load, goes to AsyncImage, which loads it off the main thread.
                if (logoUrl != null) {
                    // Crossfade fades the image in once Coil finishes loading instead of swapping
                    // it in abruptly.
                    val imageRequest = ImageRequest.Builder(context)
                        .data(logoUrl)
                        .crossfade(true)
                        .build()

                    // The white background and 16dp clip frame the logo the same way as the
                    // placeholder, so the header looks alike in both branches.
                    AsyncImage(
                        model = imageRequest,
                        contentDescription = "Logo",
                        modifier = Modifier
                            .size(100.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // Placeholder logo
                    Box(
                        modifier = Modifier
                            .size(100.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White),
                        contentAlignment = Alignment.Center
                    ) {
                        // The placeholder text uses primaryColor so it matches the branding even
                        // when no logo is given.
                        Text(
                            text = "COMPANY",
                            color = primaryColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // === WHITE CARD WITH ROUNDED TOP CORNERS ===
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.72f)
                .align(Alignment.BottomCenter),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 8.dp
            )
        ) {
            // verticalScroll is applied before padding, so the 24dp padding scrolls with the
            // content instead of staying fixed at the card edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Drag handle indicator
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color.LightGray)
                )

                // Separates the drag-handle bar from the title.
                Spacer(modifier = Modifier.height(24.dp))

                // Title
                Text(
                    text = title,
                    color = Color(0xFF1F2937),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // Keeps the tagline close to the title so the two read as one heading block.
                Spacer(modifier = Modifier.height(8.dp))

                // Tagline
                Text(
                    text = tagline,
                    color = Color(0xFF6B7280),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )

                // Wider gap that sets the step list apart from the heading.
                Spacer(modifier = Modifier.height(32.dp))

                // === VERIFICATION STEPS ===
                val isKYB = workflow?.isKYBWorkflow() == true

                // A null workflow makes the comparison false, so the KYC list is the default. Only
                // an explicit true from isKYBWorkflow selects the KYB steps.
                if (isKYB) {
                    // KYB Verification Steps
                    VerificationStepRow(
                        number = 1,
                        title = "Camera Permission",
                        description = "Allow camera access to capture your documents",
                        icon = Icons.Filled.CameraAlt,
                        primaryColor = primaryColor
                    )

                    // Spacers of 20dp separate the steps. Step numbers are passed by hand, so
                    // inserting a step means renumbering the ones after it.
                    Spacer(modifier = Modifier.height(20.dp))

                    // The KYB list has four steps and the KYC list three, and both start with the
                    // same camera step.
                    VerificationStepRow(
                        number = 2,
                        title = "Business Documents Upload",
                        description = "Upload your business registration documents",
                        icon = Icons.Filled.Business,
                        primaryColor = primaryColor
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // The third KYB step uses the Group icon.
                    VerificationStepRow(
                        number = 3,
                        title = "Linked Individuals Management",
                        description = "Add directors and shareholders for verification",
                        icon = Icons.Filled.Group,
                        primaryColor = primaryColor
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // The last KYB step has no spacer after it; the gap before the button comes
                    // from the weighted spacer below.
                    VerificationStepRow(
                        number = 4,
                        title = "Final Review",
                        description = "Review and submit your business verification",
                        icon = Icons.Filled.RateReview,
                        primaryColor = primaryColor
                    )
                } else {
                    // KYC Verification Steps
                    VerificationStepRow(
                        number = 1,
                        title = "Camera Permission",
                        description = "Allow camera access to capture your documents",
                        icon = Icons.Filled.CameraAlt,
                        primaryColor = primaryColor
                    )

                    // Same 20dp gap as in the KYB list.
                    Spacer(modifier = Modifier.height(20.dp))

                    // The second KYC step uses the Badge icon.
                    VerificationStepRow(
                        number = 2,
                        title = "ID Document",
                        description = "Capture front and back of your ID card",
                        icon = Icons.Filled.Badge,
                        primaryColor = primaryColor
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // The last KYC step uses the Face icon.
                    VerificationStepRow(
                        number = 3,
                        title = "Selfie Photo",
                        description = "Take a quick selfie for verification",
                        icon = Icons.Filled.Face,
                        primaryColor = primaryColor
                    )
                }

                Spacer(modifier = Modifier.weight(1f))

                // === START BUTTON ===
                Button(
                    onClick = onStart,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryColor,
                        contentColor = buttonTextColor
                    ),
                    elevation = ButtonDefaults.buttonElevation(
                        defaultElevation = 4.dp,
                        pressedElevation = 2.dp
                    )
                ) {
                    // Uses the resolved label. The button's content color comes from
                    // buttonTextColor, not from this Text.
                    Text(text = getStartedText)
                }

                // Gap between the start button and the compliance notice.
                Spacer(modifier = Modifier.height(20.dp))

                // === DATA COMPLIANCE SECTION ===
                DataComplianceSection()

                // Bottom gap so the notice does not sit flush on the card's padding when the
                // content is scrolled to its end.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Data Compliance Section
 * Shows security/privacy information
 */
@Composable
private fun DataComplianceSection() {
    // Takes no parameters, so its text and colors stay the same whatever branding is passed to
    // LandingScreen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Color(0xFFECFDF5),
                RoundedCornerShape(12.dp)
            )
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description gives screen readers a label for the otherwise purely visual
        // check mark.
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = "Secure",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF10B981)
        )

        // Fixed gap between the icon and the notice text.
        Spacer(modifier = Modifier.width(12.dp))

        // As the last child with no weight, the text gets the width left after the 24dp icon and
        // 12dp spacer and wraps inside it. The 18sp line height keeps wrapped lines evenly spaced.
        Text(
            text = "Your data is encrypted and secure. We comply with all data protection regulations.",
            color = Color(0xFF065F46),
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    }
}

/**
 * Verification Step Component - Numbered step
 */
@Composable
private fun VerificationStepRow(
    number: Int,
    title: String,
    description: String,
    icon: ImageVector,
    primaryColor: Color
) {
    // Draws one row: a tinted circle with the number, then the title and description. Every step
    // shares primaryColor, so they all follow the branding.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Step number circle
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(primaryColor.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // The number is shown in full primaryColor on a background of the same color at 10%
            // alpha, so the circle stays light whatever color is passed in.
            Text(
                text = "$number",
                color = primaryColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Fixed gap between the circle and the text column.
        Spacer(modifier = Modifier.width(16.dp))

        // weight(1f) gives the text column all the width after the 36dp circle and 16dp spacer. On
        // a 360dp row that is 308dp, so long descriptions wrap instead of pushing the circle.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            // The title has no line limit, so a long title wraps and makes the row taller.
            Text(
                text = title,
                color = Color(0xFF1F2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The description sits directly under the title with no spacer between them.
            Text(
                text = description,
                color = Color(0xFF6B7280),
                fontSize = 14.sp
            )
        }
    }
}
