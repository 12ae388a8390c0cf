/*
 * Draws a horizontal row of circular dots that show where the user is in a multi-step verification
 * flow. ProgressIndicator builds its dot list from VerificationStep values and hands each dot's
 * active and completed flags to the private ProgressDot, which animates size and picks the colour.
 * CompactProgressIndicator does the same from a plain index and count, drawing its dots inline.
 * Both keep no state of their own beyond each dot's scale animation.
 */
package ai.melrilor.sdk.ui.components

import ai.melrilor.sdk.models.VerificationStep
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Renders nothing for steps outside the listed set; otherwise one dot per entry in steps, in flow
 * order.
 */
@Composable
fun ProgressIndicator(
    currentStep: VerificationStep,
    requiresSelfie: Boolean = true,
    primaryColor: Color = Color(0xFF00B8FF), // Blue
    modifier: Modifier = Modifier
) {
    // Define the steps to show
    val steps = buildList {
        add(VerificationStep.ID_FRONT)
        add(VerificationStep.ID_BACK)
        // Without a selfie the row has three dots, so REVIEW sits at index 2 instead of 3.
        if (requiresSelfie) add(VerificationStep.SELFIE)
        add(VerificationStep.REVIEW)
    }

    // Only show progress for these steps
    val showProgress = currentStep in listOf(
        VerificationStep.PERMISSIONS,
        VerificationStep.ID_FRONT,
        VerificationStep.ID_BACK,
        VerificationStep.SELFIE,
        VerificationStep.REVIEW
    )

    // PERMISSIONS passes this check but is not in steps, so indexOf gives -1 and every dot is
    // drawn grey and unscaled.
    if (!showProgress) return

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        steps.forEachIndexed { index, step ->
            val isActive = currentStep == step
            // A dot is completed when the current step lies later in the list; for example, at
            // SELFIE (index 2), dots 0 and 1 are filled.
            val isCompleted = steps.indexOf(currentStep) > index ||
                    (currentStep == VerificationStep.REVIEW && step != VerificationStep.REVIEW)

            ProgressDot(
                isActive = isActive,
                isCompleted = isCompleted,
                primaryColor = primaryColor
            )

            // Spacers go only between dots, so four dots get three 12 dp gaps.
            if (index < steps.size - 1) {
                Spacer(modifier = Modifier.width(12.dp))
            }
        }
    }
}

@Composable
private fun ProgressDot(
    isActive: Boolean,
    isCompleted: Boolean,
    primaryColor: Color,
    modifier: Modifier = Modifier
) {
    // Scale is applied at draw time, so the active dot grows to 1.2 times its size without pushing
    // its neighbours.
    val scale by animateFloatAsState(
        targetValue = if (isActive) 1.2f else 1.0f,
        animationSpec = tween(200),
        label = "dotScale"
    )

    // Active and completed dots share primaryColor; only the larger scale marks the active one.
    val dotColor = when {
        isActive -> primaryColor
        isCompleted -> primaryColor
        else -> Color.LightGray
    }

    Box(
        modifier = modifier
            .size(10.dp)
            .scale(scale)
            .background(
                color = dotColor,
                shape = CircleShape
            )
    )
}

/**
 * A compact progress indicator showing one dot per step.
 */
@Composable
fun CompactProgressIndicator(
    currentStepIndex: Int,
    totalSteps: Int,
    primaryColor: Color = Color(0xFF00B8FF),
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A totalSteps of zero or less draws an empty row, and an index past the end fills every
        // dot.
        for (index in 0 until totalSteps) {
            val isActive = index == currentStepIndex
            val isCompleted = index < currentStepIndex

            // Called once per loop pass, so each dot keeps its own animation.
            val scale by animateFloatAsState(
                targetValue = if (isActive) 1.2f else 1.0f,
                animationSpec = tween(200),
                label = "dotScale"
            )

            val dotColor = when {
                isActive -> primaryColor
                isCompleted -> primaryColor
                else -> Color.LightGray
            }

            Box(
                modifier = Modifier
                    .size(8.dp)
                    .scale(scale)
                    .background(
                        color = dotColor,
                        shape = CircleShape
                    )
            )

            // Spacers go only between dots, giving totalSteps minus one 8 dp gaps.
            if (index < totalSteps - 1) {
                Spacer(modifier = Modifier.width(8.dp))
            }
        }
    }
}
