/*
 * Stand-in for the partner page (https://partnerseite.example/beobachter/), which cannot be had
 * here. It takes a request code, the parameter and the partner's secret word and computes the
 * eight-digit release code: key = PBKDF2-HMAC-SHA256(word, salt = device id from the code,
 * 100000 rounds, 256 bit); release = first four bytes of HMAC-SHA256(key, code, or code + "|" +
 * parameter when the action binds to it), as an unsigned 31-bit number modulo 10^8.
 * Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=PartnerseiteKt -Dexec.args="CODE PARAM WORD"
 */
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Actions whose release is bound to their parameter, by the letter in the code. */
private const val BINDENDE = "EBPAZSL"

fun freischaltcode(code: String, param: String, wort: String): String {
    val geraet = code.substringBefore('-')
    val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(wort.toCharArray(), geraet.toByteArray(), 100_000, 256)).encoded
    val zeichen = code.split('-').getOrNull(1)?.firstOrNull() ?: ' '
    val text = if (zeichen in BINDENDE) "$code|$param" else code
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
    val h = mac.doFinal(text.toByteArray())
    var n = (h[0].toLong() and 0x7f)
    for (i in 1..3) n = (n shl 8) or (h[i].toLong() and 0xff)
    return "%08d".format(n % 100_000_000L)
}

fun main(args: Array<String>) = println(freischaltcode(args[0], args[1], args[2]))
