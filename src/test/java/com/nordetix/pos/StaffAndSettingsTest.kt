/*
 * Checks staff accounts and account settings against the stub backend. An owner adds a cashier: a
 * bad email is refused first, then the cashier signs in without admin rights and cannot open the
 * owner's receipt. The second test covers changing the password, a profile update with a taken
 * mobile number, and a shop-name change saved both in the session and in the stub's stores table.
 */
package com.nordetix.pos

import com.nordetix.pos.stubs.SupabaseStub
import com.nordetix.pos.ui.PosAppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffAndSettingsTest {
    @Test
    fun aNewCashierSignsInWithCashierRightsAndOnlyTheirOwnReceipts() {
        val owner = registeredShop()
        val tea = owner.addProduct("Tea", 2.0, 10.0)
        val ownerSale = owner.sell(tea, 1.0)
        // A malformed email is refused with a message starting "Enter a name".
        owner.addStaff("Cash Ier", "bad-email", "0772222222", "secret2", false)
        settle { owner.toast.value?.startsWith("Enter a name") == true }
        val email = uniqueEmail()
        owner.addStaff("Cash Ier", email, "0772222222", "secret2", false)
        settle { owner.toast.value == "Staff account created online" }
        // The staff list holds only the new cashier, not the owner.
        settle { owner.staff.value.map { it.email } == listOf(email) }
        owner.logout()

        val cashier = signIn(email, "secret2")
        assertTrue(cashier.loggedIn.value)
        assertFalse(cashier.session.isAdmin)
        // A cashier cannot load a sale made by the owner, so the receipt is null.
        assertNull(runBlocking { cashier.loadReceipt(ownerSale) })
    }

    @Test
    fun changePasswordProfileAndShopName() {
        val email = uniqueEmail()
        val vm = registeredShop(email)
        // A new password whose confirmation differs is refused.
        vm.changePassword("secret1", "123456", "654321")
        settle { vm.toast.value == "Use at least 6 characters and confirm the new password" }
        vm.changePassword("secret1", "123456", "123456")
        settle { vm.toast.value == "Password updated" }
        vm.updateProfile("Ann B. Owner", "0700000001")
        // A mobile number already held elsewhere is refused. The profile's own stored mobile is
        // then accepted.
        settle { vm.toast.value?.startsWith("The mobile number is used") == true }
        val mobile = runBlocking { vm.c.db.profileDao().getById(vm.session.userId!!) }!!.mobile
        vm.updateProfile("Ann B. Owner", mobile)
        settle { vm.toast.value == "Profile updated" }
        vm.saveShopName("Ann's Tuckshop")
        settle { vm.toast.value == "Shop name updated" }
        assertEquals("Ann's Tuckshop", vm.session.shopName)
        assertEquals("Ann's Tuckshop", SupabaseStub.rows("stores").first { it.getString("id") == vm.session.storeId }.getString("name"))
        vm.logout()
        // After the change, the old password no longer signs in and the new one does.
        assertFalse(signIn(email, "secret1").loggedIn.value)
        assertTrue(signIn(email, "123456").loggedIn.value)
    }
}
