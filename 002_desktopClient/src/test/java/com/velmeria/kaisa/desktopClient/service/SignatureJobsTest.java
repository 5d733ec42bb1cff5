/*
 * Tests signing a stored file end to end, plus one digest check. signStoreAndVerify builds a
 * one-page PDF and uploads it as serial 1 of the file attribute. It puts a freshly generated GOST
 * key into a file key store located through JCP system properties, signs through CryptoProService,
 * and checks the server's signature against the downloaded file. gostDigest pins the value
 * getDigest returns for a fixed ASCII input. putKey generates the key pair and self-signed
 * certificate and writes them to the store file with the same store password that the system
 * property names.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.CertData;
import com.velmeria.kaisa.desktopClient.model.FileSignData;
import com.velmeria.kaisa.desktopClient.model.KeyStoreData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import ru.CryptoPro.JCP.JCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Электронная подпись файла (работа 45) через CryptoProService (заглушка CryptoPro) и заглушку сервера:
 * файл со штампом подписи (/getStampFile) загружается вместо исходного, хэш и подпись сохраняются на сервере,
 * подпись читается обратно и верна для файла с сервера (и неверна для изменённого), файл в объекте помечен подписанным;
 * хэш ГОСТ Р 34.11, который клиент отправляет на сервер.
 * Документ "Запрос архивной справки" (3002), атрибут "Файлы документа" (308, в signStampIds).
 */
public class SignatureJobsTest extends ServerTestBase {
    /**
     * Object id and attribute id that every server call in signStoreAndVerify addresses; the
     * uploaded, downloaded and signed file is always serial 1 of this attribute.
     */
    private static final long OBJ = 3002L;
    private static final long FILE_ATTRIBUTE = 308L;
    /**
     * Alias of the single key entry: putKey stores the key under it, the first listed certificate
     * must report it, and signFile receives it through CertData.
     */
    private static final String ALIAS = "petrova";
    /**
     * Password of the private key entry, separate from the store password used when the store file
     * is written.
     */
    private static final String KEY_PASSWORD = "keyPassword";

    @Test
    public void signStoreAndVerify() throws Exception {
        showMainWindow();
        // One temporary folder holds the source PDF, the key store file and the downloaded signed
        // copy.
        File dir = Files.createTempDirectory("sign").toFile();
        File pdf = new File(dir, "letter.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                stream.beginText();
                stream.setFont(PDType1Font.HELVETICA, 14);
                // Text starts 72 points from the left and 700 points up, which is inside the
                // default page size PDFBox uses.
                stream.newLineAtOffset(72, 700);
                stream.showText("Reply to the archive request");
                stream.endText();
            }
            document.save(pdf);
        }
        // Uploads the PDF as serial 1; the last argument 3L is the same object type id later set
        // on FileSignData.
        assertTrue(FileService.saveFile(OBJ, FILE_ATTRIBUTE, 1L, null, pdf, 3L));
        // No signature exists before signing, so the non-null value read after signFile is the one
        // it produced.
        assertNull(KaisaServer.getSignature(OBJ, FILE_ATTRIBUTE, 1L));

        File store = new File(dir, "keystore.p12");
        // Both properties are set before getKeyStoreList, and putKey writes the file with the same
        // "storePassword", so the store file and the properties agree.
        System.setProperty(JCP.KEYSTORE_FILE, store.getPath());
        System.setProperty(JCP.KEYSTORE_PASSWORD, "storePassword");
        // get() throws if no store of type HDImageStore is listed, which fails the test at this
        // point.
        KeyStoreData ksd = CryptoProService.getKeyStoreList().stream()
                .filter(data -> "HDImageStore".equals(data.getType())).findFirst().get();
        // Initialises the listed store in memory, adds the key and writes it to the file the
        // property points at.
        putKey(ksd.getKs(), store);
        assertEquals(ALIAS, CryptoProService.getCertificatesFromStorage(ksd.getKs()).get(0).getAlias());
        try {
            // A wrong key password must end in UnrecoverableKeyException; a returned key reaches
            // fail, and any other exception propagates and fails the test too.
            ksd.getKs().getKey(ALIAS, "wrong".toCharArray());
            fail("Ключ выдан по неверному паролю");
        } catch (UnrecoverableKeyException e) {
            // так неверный пароль видит PasswordDialogController
        }
        CertData cert = new CertData();
        cert.setAlias(ALIAS);
        FileSignData data = new FileSignData();
        data.setObjId(OBJ);
        data.setAttributeId(FILE_ATTRIBUTE);
        data.setExt(".pdf");
        data.setFileName("letter.pdf");
        data.setObjTypeId(3L);
        // The test expects null from signFile when signing succeeds; CertData carries only the
        // alias, and FileSignData names the uploaded file by object, attribute, extension, name
        // and type.
        assertNull(CryptoProService.signFile(ksd, cert, KEY_PASSWORD, data));

        // The server returns the signature as Base64 text, which is decoded before each
        // verification.
        String signature = KaisaServer.getSignature(OBJ, FILE_ATTRIBUTE, 1L);
        assertNotNull(signature);
        File signed = new File(dir, "signed.pdf");
        // Downloads the file currently stored under serial 1 after signing, which is the copy the
        // signature must match.
        FileService.getFileAndAwait(null, signed, OBJ, FILE_ATTRIBUTE, 1L, ".pdf");
        byte[] signedBytes = Files.readAllBytes(signed.toPath());
        // An empty X509Certificate set is passed, so the check rests on the signature and file
        // bytes alone.
        assertTrue(CryptoProService.verifyFileSignature(signedBytes, Base64.getDecoder().decode(signature),
                new HashSet<X509Certificate>()));
        // Flips the lowest bit of the middle byte; for a 10,000-byte file byte 5,000 changes, and
        // the same signature must then fail.
        signedBytes[signedBytes.length / 2] ^= 1;
        assertFalse(CryptoProService.verifyFileSignature(signedBytes, Base64.getDecoder().decode(signature),
                new HashSet<X509Certificate>()));
        // Text extracted from the downloaded PDF must contain the name from the certificate
        // subject, showing the signature stamp was added to the page.
        try (PDDocument document = PDDocument.load(signed)) {
            assertTrue(new PDFTextStripper().getText(document).contains("Петрова Анна"));
        }
        // After signing, the file attribute's string value on the object starts with an asterisk.
        assertTrue(((String) KaisaServer.getObject(OBJ, null).getValue(FILE_ATTRIBUTE)).startsWith("*"));
    }

    @Test
    public void gostDigest() throws Exception {
        // Calls initialize itself, so the digest check does not depend on signStoreAndVerify
        // having run first.
        CryptoProService.initialize();
        // ГОСТ Р 34.11-94 (параметры CryptoPro) от "data", вычислено openssl с модулем gost:
        // printf data | openssl dgst -engine gost -md_gost94 -binary | base64
        assertEquals("yDimF0gyt7rsX5xyZx+XXh1/AqOA70xS29NQmkaMEF4=", CryptoProService.getDigest("data".getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Ключ ГОСТ Р 34.10-2012 и самоподписанный сертификат в файле хранилища заглушки JCP
     */
    private static void putKey(KeyStore ks, File store) throws Exception {
        // A new Bouncy Castle provider instance is passed explicitly to each call rather than
        // installed globally.
        Provider bc = new BouncyCastleProvider();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", bc);
        // GOST R 34.10-2012 key on the 256-bit curve named by this parameter set.
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair keyPair = generator.generateKeyPair();
        // The same name serves as subject and issuer, and the certificate is signed with its own
        // private key, so it is self-signed.
        X500Name name = new X500Name("CN=Петрова Анна Сергеевна,O=Архив");
        Date now = new Date();
        // Serial number is the current time in milliseconds, and validity runs one day: 24 * 3600
        // * 1000 = 86,400,000 ms from now.
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(bc).getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 24L * 3600 * 1000),
                        name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("GOST3411-2012-256WITHECGOST3410-2012-256").setProvider(bc).build(keyPair.getPrivate())));
        // load(null, null) starts an empty store, so the file written below holds only this one
        // entry.
        ks.load(null, null);
        // The chain holds just the self-signed certificate, and the entry is protected by
        // KEY_PASSWORD.
        ks.setKeyEntry(ALIAS, keyPair.getPrivate(), KEY_PASSWORD.toCharArray(), new Certificate[]{cert});
        try (OutputStream out = new FileOutputStream(store)) {
            // Must be the same password as the JCP.KEYSTORE_PASSWORD property so the store can be
            // read back from the file.
            ks.store(out, "storePassword".toCharArray());
        }
    }
}
