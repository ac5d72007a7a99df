package com.nordetix.pos

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.core.app.ApplicationProvider
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.stubs.SupabaseStub
import com.nordetix.pos.ui.PosAppViewModel
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (10 s at most). */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun app(): NtekPosApp = ApplicationProvider.getApplicationContext()

fun uniqueEmail() = "user-${UUID.randomUUID()}@shop.test"

fun uniqueMobile() = "077" + (1_000_000..9_999_999).random()

/** Registers a new shop, Corner Shop, with the stand-in and waits until it is signed in. */
fun PosAppViewModel.registerShop(email: String = uniqueEmail(), mobile: String = uniqueMobile()) = apply {
    register("Corner Shop", "Ann Owner", email, mobile, "secret1")
    settle { loggedIn.value || (!authBusy.value && authError.value != null) }
    check(loggedIn.value) { authError.value.toString() }
}

/** A view model as the activity gets it, on a shop just registered with the stand-in. */
fun registeredShop(email: String = uniqueEmail(), mobile: String = uniqueMobile()): PosAppViewModel {
    SupabaseStub.start()
    return PosAppViewModel(app()).registerShop(email, mobile)
}

/** MainActivity under test, with the stand-in running and this test's view model. */
fun mainActivityRule(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    SupabaseStub.start()
    forgetViewModelFactory()
    return createAndroidComposeRule<MainActivity>()
}

/** Checks out the cart and waits for the sale's id. */
fun PosAppViewModel.checkoutAndWait(method: String, received: Double? = null, clientId: String? = null): String {
    var saleId: String? = null
    checkout(method, received, clientId) { saleId = it }
    settle { saleId != null }
    return saleId!!
}

/** Sells [quantity] of one product and returns the sale's id. */
fun PosAppViewModel.sell(product: Product, quantity: Double, method: String = "cash", received: Double? = null, clientId: String? = null): String {
    addToCart(product, quantity)
    return checkoutAndWait(method, received, clientId)
}

/** A view model as the activity gets it, after signing in with the stand-in (or failing to). */
fun signIn(email: String, password: String) = PosAppViewModel(app()).apply {
    login(email, password)
    settle { loggedIn.value || (!authBusy.value && authError.value != null) }
}

fun PosAppViewModel.addProduct(name: String, price: Double, qty: Double): Product {
    saveProduct(null, name, "", "", "", price, price / 2, qty, 2.0, false)
    settle { products.value.any { it.name == name } && toast.value?.startsWith("Product saved") == true }
    toast.value = null
    return products.value.first { it.name == name }
}

/**
 * Lifecycle's AndroidViewModelFactory keeps the first Application it saw in a static field, but
 * Robolectric gives each test a new one: forget it, so MainActivity's view model reads this test's
 * container. Call before the activity starts.
 */
fun forgetViewModelFactory() {
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
