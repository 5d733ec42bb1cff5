// Заглушка (stand-in) CryptoPro JCP: замена класса ru.CryptoPro.JCP.tools.Encoder, только то, что вызывает CryptoProService.
package ru.CryptoPro.JCP.tools;

import java.util.Base64;

public class Encoder {

	/**
	 * Кодирует данные в Base64
	 * @param data - данные
	 * @return текст Base64
	 */
	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
