/*
 * Returns the activity's default view-model factory each time it is invoked, exposed as a plain
 * function value.
 */
package com.nordetix.pos

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override operator fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
  }
