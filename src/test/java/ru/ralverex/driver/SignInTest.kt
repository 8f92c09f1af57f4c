/*
 * Exercises sign-in through the launched activity against the panel: a good login saves the token
 * and phone, and later launches open the main screen; empty or wrong input shows a message; a
 * rejected stored token is cleared; and TLS refuses a server whose certificate is not the pin.
 */
package ru.ralverex.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SignInTest : AppTest() {
    @Test
    fun signsInKeepsTokenAndPhoneThenStartsOnMainScreen() {
        signIn()
        waitFor { shows("Иван Петров") }
        assertTrue(prefs.getString("token", "")!!.isNotEmpty())
        assertEquals("+79001234567", prefs.getString("login_saved", ""))
        launch()
        waitFor { shows("Иван Петров") && shows("Заказы") }
        // With the token gone but login_saved kept, the next launch shows sign-in with the saved
        // phone filled in, in mask format.
        prefs.edit().remove("token").apply()
        launch()
        assertEquals("+7 (900) 123-45-67", fields()[0].text.toString())
    }

    @Test
    fun emptyFieldAndWrongPasswordEachShowAMessage() {
        launch()
        click("Войти")
        assertTrue(shows("Введите телефон и пароль"))
        fields()[0].setText("+7 900 123 45 67")
        fields()[1].setText("wrong-pass1")
        click("Войти")
        waitFor { shows("Неверный телефон или пароль") }
    }

    @Test
    fun refusedTokenReturnsToSignIn() {
        prefs.edit().putString("token", "stale").apply()
        launch()
        waitFor { shows("Стать водителем") }
        assertEquals("", prefs.getString("token", ""))
    }

    @Test
    fun tlsRefusesAServerWhoseCertificateIsNotThePin() {
        Tls.ensure(RuntimeEnvironment.getApplication())
        // This server uses a different key store, so it presents a certificate other than the
        // pinned one.
        val other = panel.start(0, "src/test/resources/other.p12")
        try {
            Api.get("https://localhost:${other.address.port}", "/api/me", "")
            throw AssertionError("connected")
        } catch (e: javax.net.ssl.SSLException) {
            // The handshake error may come wrapped, so the whole cause chain is searched for the
            // message.
            assertTrue(generateSequence<Throwable>(e) { it.cause }.any { it.message?.contains("untrusted server") == true })
        } finally {
            other.stop(0)
        }
    }
}
