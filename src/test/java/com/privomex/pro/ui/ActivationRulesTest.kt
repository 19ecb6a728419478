/*
 * Checks the keypad helpers on Compose state holders without any UI. Each helper takes a locked
 * flag first, and while that flag is true the call leaves the code unchanged and submits nothing.
 */
package com.privomex.pro.ui

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The activation keypad's rules: six digits at most, nothing while a request runs, submit only when full. */
class ActivationRulesTest {
    @Test
    fun keypadTakesSixDigitsErasesClearsAndSubmitsOnlyWhenFull() {
        val code = mutableStateOf("")
        val error = mutableStateOf<String?>("Código inválido.")
        val sent = mutableListOf<String>()
        appendDigit(locked = true, code, error, '1')
        assertEquals("no input while a request runs", "", code.value)
        "12a34567".forEach { appendDigit(false, code, error, it) }
        assertEquals("123456", code.value)
        assertNull("typing clears the error", error.value)

        // A locked submit and a submit of only five digits both send nothing. Only after the sixth
        // digit does the submit pass the code on.
        submitCode(true, { sent += it }, code, error)
        eraseDigit(false, code)
        submitCode(false, { sent += it }, code, error)
        assertEquals("12345", code.value)
        assertEquals(emptyList<String>(), sent)
        appendDigit(false, code, error, '9')
        submitCode(false, { sent += it }, code, error)
        assertEquals(listOf("123459"), sent)

        // Erasing leaves a shown error in place, while an unlocked clear empties both the code and
        // the error.
        error.value = "Código inválido."
        eraseDigit(false, code)
        assertEquals("erase keeps the error", "Código inválido.", error.value)
        clearCode(true, code, error)
        assertEquals("12345", code.value)
        clearCode(false, code, error)
        assertEquals("", code.value)
        assertNull(error.value)
    }
}
