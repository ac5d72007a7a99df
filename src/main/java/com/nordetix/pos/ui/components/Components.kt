package com.nordetix.pos.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordetix.pos.ui.theme.Accent
import com.nordetix.pos.ui.theme.Primary
import com.nordetix.pos.ui.theme.TextMain
import com.nordetix.pos.ui.theme.TextSecondary

/** A labelled form row: the label above its field. */
@Composable
fun FormGroup(label: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
fun PosTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    secure: Boolean = false,
) = PosInputField(value, onValueChange, placeholder = placeholder, keyboardType = keyboardType, secure = secure)

@Composable
fun PosTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
) = PosInputField(value, onValueChange, modifier, label, keyboardType = keyboardType, secure = isPassword)

@Composable
fun PosInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    placeholder: String = "",
    leadingIcon: (@Composable () -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    secure: Boolean = false,
) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier,
    placeholder = { Text(placeholder) },
    leadingIcon = leadingIcon,
    singleLine = singleLine,
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
    shape = RoundedCornerShape(12.dp),
)

/** A masked field for digit passwords. */
@Composable
fun PinTextField(value: String, onValueChange: (String) -> Unit, placeholder: String) =
    PosInputField(value, onValueChange, placeholder = placeholder, keyboardType = KeyboardType.NumberPassword, secure = true)

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    PosButton(text, Modifier.fillMaxWidth(), enabled, onClick = onClick)

@Composable
fun AccentButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    PosButton(text, Modifier.fillMaxWidth(), enabled, Accent, onClick)

@Composable
fun PosButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, color: androidx.compose.ui.graphics.Color = Primary, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.padding(vertical = 4.dp).height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = if (color == Accent) TextMain else androidx.compose.ui.graphics.Color.White),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/** A Feather icon name shown as the Material icon that matches it, else as its name. */
@Composable
fun FeatherText(name: String) {
    val icon = when (name) {
        "plus-circle" -> Icons.Outlined.AddCircle
        "tag" -> Icons.AutoMirrored.Outlined.Label
        "dollar-sign" -> Icons.Outlined.AttachMoney
        "edit-3" -> Icons.Outlined.Edit
        else -> null
    }
    if (icon != null) Icon(icon, contentDescription = name, tint = Primary) else Text(name, color = Primary)
}
