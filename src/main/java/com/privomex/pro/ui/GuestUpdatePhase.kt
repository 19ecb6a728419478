/*
 * Names each stage a guest app update prompt can show, including failure.
 */
package com.privomex.pro.ui

enum class GuestUpdatePhase { CHOICE, DOWNLOADING, INSTALLING, OPENING, FAILED }
