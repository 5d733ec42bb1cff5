// Заглушка (stand-in) CryptoPro JCP (CAdES): замена класса ru.CryptoPro.CAdES.tools.verifier.GostDigestCalculatorProvider,
// хэш вычисляет BouncyCastle через алгоритмы провайдера-заглушки JCP.
package ru.CryptoPro.CAdES.tools.verifier;

import java.security.PrivateKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Выдаёт вычислители хэша ГОСТ Р 34.11 (94, 2012-256, 2012-512) для подписи ключом ГОСТ.
 * Алгоритм хэша задаёт идентификатор, который запрашивает генератор подписи по алгоритму
 * GostContentSignerProvider, поэтому сам ключ здесь не используется (принимается любой).
 */
public class GostDigestCalculatorProvider implements DigestCalculatorProvider {

	private final DigestCalculatorProvider provider;

	/**
	 * @param privateKey - закрытый ключ, которым будет подписан хэш (не используется)
	 * @param providerName - имя зарегистрированного провайдера с алгоритмами хэширования ("JCP")
	 * @throws OperatorCreationException
	 */
	public GostDigestCalculatorProvider(PrivateKey privateKey, String providerName) throws OperatorCreationException {
		provider = new JcaDigestCalculatorProviderBuilder().setProvider(providerName).build();
	}

	@Override
	public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier) throws OperatorCreationException {
		return provider.get(digestAlgorithmIdentifier);
	}
}
