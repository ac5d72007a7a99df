/*
 * Returns the activity's own ViewModelStore on each call, so view models are scoped to that
 * activity.
 */
package com.nordetix.pos

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
  private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override operator fun invoke(): ViewModelStore = activity.viewModelStore
  }
