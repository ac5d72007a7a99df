package com.nordetix.pos

import com.nordetix.pos.data.SupabaseAuthRemote
import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.data.local.entity.UserRole
import com.nordetix.pos.data.local.entity.ZimraSettings
import com.nordetix.pos.stubs.SupabaseStub
import com.nordetix.pos.ui.PosAppViewModel
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun registerThenSignOutAndSignInAgain() {
        val email = uniqueEmail()
        val vm = registeredShop(email)
        assertTrue(vm.session.isAdmin)
        assertEquals("Corner Shop", vm.session.shopName)
        vm.cart.value = listOf(com.nordetix.pos.ui.CartLine(vm.addProduct("Tea", 1.0, 3.0), 1.0))
        vm.logout()
        assertFalse(vm.loggedIn.value)
        assertTrue(vm.cart.value.isEmpty())
        assertTrue(signIn(email, "secret1").loggedIn.value)
    }

    @Test
    fun badFormsAndWrongPasswordsAreRefused() {
        SupabaseStub.start()
        val vm = PosAppViewModel(app())
        vm.register(" ", "Ann", "not-an-email", "0771234567", "123")
        settle { vm.authError.value != null }
        assertTrue(vm.authError.value!!.startsWith("Enter a valid email"))
        val email = uniqueEmail()
        registeredShop(email).logout()
        val wrong = signIn(email, "wrong-password")
        assertFalse(wrong.loggedIn.value)
        assertEquals("Invalid login credentials", wrong.authError.value)
        SupabaseStub.rows("profiles").first { it.getString("email") == email }.put("is_active", false)
        val inactive = signIn(email, "secret1")
        assertFalse(inactive.loggedIn.value)
        assertEquals("Account is not active. Contact the shop administrator.", inactive.authError.value)
    }

    @Test
    fun anEndedTrialLocksUntilASubscriptionIsPaid() {
        val email = uniqueEmail()
        val mobile = uniqueMobile()
        val owner = registeredShop(email, mobile)
        val ownerId = owner.session.userId
        owner.logout()
        SupabaseStub.rows("profiles").first { it.getString("id") == ownerId }
            .put("trial_started_at", System.currentTimeMillis() - PosAppViewModel.TRIAL_DURATION_MS - 1)
        val locked = signIn(email, "secret1")
        assertFalse(locked.loggedIn.value)
        assertTrue(locked.authError.value!!.startsWith("Your 14-day free trial has ended"))
        locked.checkActivation(mobile)
        settle { !locked.authBusy.value && locked.authError.value?.startsWith("No active") == true }

        // Test code alone records a payment in the stand-in.
        val paidUntil = System.currentTimeMillis() + PosAppViewModel.SUBSCRIPTION_DURATION_MS
        SupabaseStub.rows("subscriptions").add(JSONObject().put("phone", SupabaseAuthRemote.normalizePhone(mobile)).put("paid_until", paidUntil))
        assertTrue(signIn(email, "secret1").loggedIn.value)
    }

    @Test
    fun deleteAccountTakesThePasswordTheAccountSignsInWith() {
        val email = uniqueEmail()
        val mobile = uniqueMobile()
        registeredShop(email, mobile).logout()
        val vm = signIn(email, "secret1").apply { logout() }
        var result: Pair<Boolean, String>? = null
        vm.deleteAccount(mobile, "654321") { ok, message -> result = ok to message }
        settle { result != null }
        assertEquals(false to "Wrong password", result)
        result = null
        vm.deleteAccount(mobile, "secret1") { ok, message -> result = ok to message }
        settle { result != null }
        assertEquals(true to "Account deleted successfully", result)
    }

    @Test
    fun linkingALocalShopToAStoreWithSettingsMovesTheShopsOwn() = runBlocking {
        val c = app().container
        c.db.zimraSettingsDao().upsert(ZimraSettings("local", tinNumber = "1"))
        c.db.zimraSettingsDao().upsert(ZimraSettings("cloud", tinNumber = "2"))
        c.migrateLocalShop("local", "owner", Profile("cloud-owner", "Ann", role = UserRole.ADMIN, storeId = "cloud"))
        assertEquals("1", c.db.zimraSettingsDao().get("cloud")!!.tinNumber)
    }

    @Test
    fun theMinuteCheckStartsTheTrialThenLocksItWhenItHasEnded() {
        val vm = registeredShop()
        fun profile() = runBlocking { vm.c.db.profileDao().getById(vm.session.userId!!) }!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        settle { profile().trialStartedAt > 0 }
        assertTrue(vm.loggedIn.value)
        runBlocking { vm.c.db.profileDao().upsert(profile().copy(trialStartedAt = 1)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        settle { !vm.loggedIn.value }
        assertTrue(vm.authError.value!!.startsWith("Your 14-day free trial has ended"))
    }
}
