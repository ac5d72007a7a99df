package com.nordetix.pos.data.local.entity

/** Roles for the login system. */
enum class UserRole { ADMIN, CASHIER }
