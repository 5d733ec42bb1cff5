// Заглушка (stand-in) CryptoPro JCP (CAdES): замена класса ru.CryptoPro.CAdES.CAdESSignature, только то, что вызывают
// CryptoProService и SignService. Проверку подписи CMS выполняет BouncyCastle.
package ru.CryptoPro.CAdES;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Отсоединённая подпись CMS (PKCS#7) над данными.
 * Проверяется только математика подписи каждого подписанта его сертификатом;
 * цепочка сертификатов до доверенного корня не строится (CryptoProService
 * и так разрешает недействительную цепочку свойством ru.cryptopro.notThrowIfChainIsInvalid).
 */
public class CAdESSignature {

	private final CMSSignedData signedData;

	/**
	 * @param signature - подпись CMS
	 * @param data - подписанные данные
	 * @param signatureType - тип подписи (не используется, вызывающий код передаёт null)
	 * @throws CMSException - подпись не разбирается
	 */
	public CAdESSignature(byte[] signature, byte[] data, Integer signatureType) throws CMSException {
		signedData = new CMSSignedData(new CMSProcessableByteArray(data), signature);
	}

	/**
	 * Проверяет подписи всех подписантов
	 * @param chain - дополнительные сертификаты, среди которых ищется сертификат подписанта
	 * (кроме вложенных в подпись)
	 * @throws CMSException - подпись неверна, нет подписантов или не найден сертификат подписанта
	 * @throws OperatorCreationException
	 * @throws CertificateException
	 */
	public void verify(Set<X509Certificate> chain) throws CMSException, OperatorCreationException, CertificateException {
		List<X509CertificateHolder> certificates = new ArrayList<X509CertificateHolder>(signedData.getCertificates().getMatches(null));
		for (X509Certificate cert : chain) {
			certificates.add(new JcaX509CertificateHolder(cert));
		}
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
		if (signers.isEmpty()) {
			throw new CMSException("В подписи нет подписантов");
		}
		JcaSimpleSignerInfoVerifierBuilder verifierBuilder = new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider());
		for (SignerInformation signer : signers) {
			X509CertificateHolder signerCert = null;
			for (X509CertificateHolder cert : certificates) {
				if (signer.getSID().match(cert)) {
					signerCert = cert;
					break;
				}
			}
			if (signerCert == null) {
				throw new CMSException("Не найден сертификат подписанта " + signer.getSID().getSerialNumber());
			}
			if (!signer.verify(verifierBuilder.build(signerCert))) {
				throw new CMSException("Подпись неверна");
			}
		}
	}
}
