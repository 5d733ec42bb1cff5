// Заглушка (stand-in) CryptoPro JCP (CAdES): замена класса ru.CryptoPro.CAdES.tools.CAdESUtility, только то, что вызывает CryptoProService.
package ru.CryptoPro.CAdES.tools;

import java.security.Security;

import ru.CryptoPro.JCP.JCP;

public class CAdESUtility {

	/**
	 * Регистрирует провайдер "JCP" с алгоритмами ГОСТ, которыми подписывают
	 * GostContentSignerProvider и GostDigestCalculatorProvider (повторная регистрация ничего не меняет)
	 */
	public static void initJCPAlgorithms() {
		Security.addProvider(new JCP());
	}
}
