// Заглушка (stand-in) CryptoPro JCP: замена класса ru.CryptoPro.JCP.tools.Array, только то, что вызывает CryptoProService.
package ru.CryptoPro.JCP.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Array {

	/**
	 * Читает файл целиком
	 * @param file - файл
	 * @return содержимое файла
	 * @throws IOException
	 */
	public static byte[] readFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
