/*
 * Renders a combined sign-in and account-creation form driven by AccountViewModel. The screen
 * reads two lifecycle-aware flows: authState supplies the mode, per-field errors, a general error
 * and the submitting flag, and pendingInviteCode can push the form into sign-up mode. Typed values
 * live in local saveable state, and the view model only receives them when the submit button is
 * pressed, through signUp or login together with the caller's onSuccess callback. The mode
 * toggles, the host card and an incoming invite all change the mode only through setSignUpMode, so
 * the view model owns which form is shown.
 */
package com.example.ui.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ElectricCar
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakBlueSoftSurface
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakErrorRed
import com.example.ui.theme.PakErrorSoft
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakWhite

/**
 * Takes onSuccess as a plain callback and passes it through to the view model instead of
 * navigating itself, so whatever happens after a successful sign-in or sign-up is decided by the
 * caller; the default does nothing.
 */
@Composable
fun AuthScreen(
    viewModel: AccountViewModel,
    onOpenAbout: () -> Unit,
    onSuccess: () -> Unit = {}
) {
    // Fields read from this state are isSignUpMode, fieldErrors, errorMessage and isLoading;
    // every branch below recomposes when any of them changes.
    val authState by viewModel.authState.collectAsStateWithLifecycle()
    val pendingInvite by viewModel.pendingInviteCode.collectAsStateWithLifecycle()
    // rememberSaveable keeps these values across configuration changes, and they are never cleared
    // on a mode switch, so a name typed in sign-up mode is still there after toggling to sign in
    // and back.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var referralCode by rememberSaveable { mutableStateOf("") }
    // Plain remember rather than rememberSaveable, so after a configuration change the password
    // field is masked again.
    var showPassword by remember { mutableStateOf(false) }

    // A pending invite pre-fills the code and switches to sign-up
    LaunchedEffect(pendingInvite) {
        // The effect reruns whenever the invite value changes; a null or blank value is ignored,
        // but a new non-blank invite overwrites whatever code the user had typed. The !! is needed
        // because the delegated property cannot be smart-cast after the check.
        if (!pendingInvite.isNullOrBlank()) {
            referralCode = pendingInvite!!
            viewModel.setSignUpMode(true)
        }
    }

    // Status-bar insets are applied before verticalScroll, so that top offset stays fixed while
    // the padding applied after it scrolls with the content; scrolling keeps the lower fields
    // reachable on short screens.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = PakBluePrimary
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.ElectricCar, null, tint = PakWhite, modifier = Modifier.size(22.dp))
                    }
                }
                Spacer(Modifier.width(10.dp))
                Text("PakEV Account", style = MaterialTheme.typography.headlineMedium, color = PakNavy)
            }
            // The same onOpenAbout callback also backs the text button at the bottom of the
            // screen.
            IconButton(onClick = onOpenAbout) {
                Icon(Icons.Outlined.Info, "More ways to use PakEV", tint = PakBluePrimary)
            }
        }
        Spacer(Modifier.height(8.dp))
        // The intro text is chosen from the same mode flag as the fields below, so it always
        // matches the form that is shown.
        Text(
            if (authState.isSignUpMode)
                "Create a PakEV account to book chargers, get availability alerts, or host your charger. Accounts work on the website too."
            else
                "Sign in with your PakEV email and password to view bookings, alerts, and host tools.",
            style = MaterialTheme.typography.bodyMedium,
            color = PakTextMuted
        )
        Spacer(Modifier.height(18.dp))

        // Tab-style toggle
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = PakBlueSoftSurface
        ) {
            Row(Modifier.fillMaxWidth().padding(4.dp)) {
                // Both tab surfaces derive their colours from this one flag, so exactly one tab is
                // highlighted at any time, for example sign-up mode gives the second tab a white
                // background and navy text.
                val signUpMode = authState.isSignUpMode
                val signInSelected = !signUpMode
                // Tapping a tab only calls setSignUpMode; it does not clear the entered values or
                // any errors already in authState.
                Surface(
                    onClick = { viewModel.setSignUpMode(false) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    color = if (!signUpMode) PakWhite else PakBlueSoftSurface
                ) {
                    Text(
                        "Sign in",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = if (signInSelected) PakNavy else PakTextMuted
                    )
                }
                Surface(
                    onClick = { viewModel.setSignUpMode(true) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    color = if (signUpMode) PakWhite else PakBlueSoftSurface
                ) {
                    Text(
                        "Create account",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = if (!signInSelected) PakNavy else PakTextMuted
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))

        // The name field is shown only in sign-up mode, but its value is kept while hidden and is
        // always passed to signUp.
        if (authState.isSignUpMode) {
            AuthTextField(
                value = name,
                onValueChange = { name = it },
                label = "Full name",
                error = authState.fieldErrors["name"]?.firstOrNull(),
                testTag = "signup_name_input"
            )
            Spacer(Modifier.height(12.dp))
        }
        AuthTextField(
            value = email,
            onValueChange = { email = it },
            label = "Email",
            keyboardType = KeyboardType.Email,
            error = authState.fieldErrors["email"]?.firstOrNull(),
            testTag = "auth_email_input"
        )
        Spacer(Modifier.height(12.dp))
        // Phone, like name, is collected only for sign-up; login never receives it.
        if (authState.isSignUpMode) {
            AuthTextField(
                value = phone,
                onValueChange = { phone = it },
                label = "Pakistani mobile (e.g. 03001234567)",
                keyboardType = KeyboardType.Phone,
                error = authState.fieldErrors["phone"]?.firstOrNull(),
                testTag = "signup_phone_input"
            )
            Spacer(Modifier.height(12.dp))
        }
        // The password uses its own OutlinedTextField instead of AuthTextField because it needs
        // the visibility toggle icon and a visual transformation.
        val passwordError = authState.fieldErrors["password"]?.firstOrNull()
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(if (authState.isSignUpMode) "Password (10+ characters)" else "Password") },
            modifier = Modifier.fillMaxWidth().testTag("auth_password_input"),
            trailingIcon = {
                IconButton(onClick = { showPassword = !showPassword }) {
                    Icon(
                        if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = if (showPassword) "Hide password" else "Show password"
                    )
                }
            },
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            isError = passwordError != null,
            supportingText = passwordError?.let { { Text(it, color = PakErrorRed) } },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = PakBluePrimary,
                unfocusedBorderColor = PakDivider
            )
        )
        // The invite code's errors come from the "ref" key, while its value can also be filled in
        // by the pending-invite effect above.
        if (authState.isSignUpMode) {
            Spacer(Modifier.height(12.dp))
            AuthTextField(
                value = referralCode,
                onValueChange = { referralCode = it },
                label = "Invite code (optional)",
                error = authState.fieldErrors["ref"]?.firstOrNull(),
                testTag = "signup_ref_input"
            )
        }
        // The banner shows errors not tied to a single field, and it is omitted when the message
        // is null or only whitespace.
        if (!authState.errorMessage.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = PakErrorSoft,
                border = BorderStroke(1.dp, PakErrorRed.copy(alpha = 0.3f))
            ) {
                Text(
                    authState.errorMessage!!,
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = PakErrorRed
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        // The click reads the local values at the moment of the press; in sign-in mode only email
        // and password are sent, and name, phone and referral code are ignored.
        Button(
            onClick = {
                if (authState.isSignUpMode) {
                    viewModel.signUp(name, email, phone, password, referralCode, onSuccess)
                } else {
                    viewModel.login(email, password, onSuccess)
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp).testTag("auth_submit_button"),
            enabled = !authState.isLoading,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PakBluePrimary)
        ) {
            if (authState.isLoading) {
                CircularProgressIndicator(Modifier.size(20.dp), color = PakWhite, strokeWidth = 2.dp)
            } else {
                Text(if (authState.isSignUpMode) "Create account" else "Sign in", fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(16.dp))
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = PakBlueSoftSurface,
            border = BorderStroke(1.dp, PakDivider)
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("Have a charger at home or business?", style = MaterialTheme.typography.titleSmall, color = PakNavy)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Sign in or create an account to list your EV charger on PakEV and accept direct payments from drivers.",
                    style = MaterialTheme.typography.bodySmall,
                    color = PakTextMuted
                )
                Spacer(Modifier.height(10.dp))
                // This button only switches the form to sign-up mode; it neither submits nor
                // navigates, so the user still has to fill in and submit the form.
                OutlinedButton(
                    onClick = { viewModel.setSignUpMode(true) },
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Icon(Icons.Outlined.Add, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Become a host")
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // align is the Column scope modifier, centring this button while the rest of the column
        // stays start-aligned.
        TextButton(onClick = onOpenAbout, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("Learn more about PakEV", color = PakBluePrimary)
        }
    }
}

/**
 * Gives the plain single-line inputs a shared shape and border colours; a non-null error both sets
 * isError and shows the message under the field, and the test tag lets UI tests find each input.
 */
@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    error: String? = null,
    testTag: String
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it, color = PakErrorRed) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = PakBluePrimary,
            unfocusedBorderColor = PakDivider
        )
    )
}
