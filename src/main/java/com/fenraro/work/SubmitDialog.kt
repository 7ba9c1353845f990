package com.fenraro.work

import androidx.compose.runtime.Composable

// SKELETON: the start helper writes SubmitDialog.
@Composable
fun SubmitDialog(user: User, project: Project, cat: String, onDone: (Boolean) -> Unit) {
    TODO()
}
