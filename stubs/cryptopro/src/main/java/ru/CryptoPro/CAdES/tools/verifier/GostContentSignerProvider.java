// Заглушка (stand-in) CryptoPro JCP (CAdES): замена класса ru.CryptoPro.CAdES.tools.verifier.GostContentSignerProvider,
// подпись выполняет BouncyCastle через алгоритмы провайдера-заглушки JCP.
package ru.CryptoPro.CAdES.tools.verifier;

import java.io.OutputStream;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Подписывает данные закрытым ключом ГОСТ. Принимаются только ключи
 * ГОСТ Р 34.10-2012 (256 и 512 бит) и ГОСТ Р 34.10-2001; ключи других типов не принимаются.
 */
public class GostContentSignerProvider implements ContentSigner {

	private final ContentSigner signer;

	/**
	 * @param privateKey - закрытый ключ ГОСТ
	 * @param providerName - имя зарегистрированного провайдера с алгоритмами подписи ("JCP")
	 * @throws OperatorCreationException - ключ не ГОСТ или провайдер не зарегистрирован
	 */
	public GostContentSignerProvider(PrivateKey privateKey, String providerName) throws OperatorCreationException {
		signer = new JcaContentSignerBuilder(signatureAlgorithm(privateKey)).setProvider(providerName).build(privateKey);
	}

	/**
	 * Возвращает алгоритм подписи для ключа по OID алгоритма ключа
	 * @param privateKey - закрытый ключ
	 * @return наименование алгоритма подписи
	 * @throws OperatorCreationException - ключ не ГОСТ
	 */
	private static String signatureAlgorithm(PrivateKey privateKey) throws OperatorCreationException {
		ASN1ObjectIdentifier oid = PrivateKeyInfo.getInstance(privateKey.getEncoded()).getPrivateKeyAlgorithm().getAlgorithm();
		if (oid.equals(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256)) {
			return "GOST3411-2012-256WITHECGOST3410-2012-256";
		} else if (oid.equals(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512)) {
			return "GOST3411-2012-512WITHECGOST3410-2012-512";
		} else if (oid.equals(CryptoProObjectIdentifiers.gostR3410_2001)) {
			return "GOST3411WITHECGOST3410";
		}
		throw new OperatorCreationException("Ключ не ГОСТ: " + privateKey.getAlgorithm() + " (" + oid + ")");
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return signer.getAlgorithmIdentifier();
	}

	@Override
	public OutputStream getOutputStream() {
		return signer.getOutputStream();
	}

	@Override
	public byte[] getSignature() {
		return signer.getSignature();
	}
}
