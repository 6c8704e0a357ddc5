/*
 * Exercises signing and verification against a PKCS#11 token whose driver path the build passes in
 * the dnie.pkcs11 property. A one-time setup makes a raw signature straight on the token and a
 * small unsigned PDF, then runs Main with --sign in a separate JVM to produce the signed copy. The
 * tests then read these shared static fields: they check raw signatures, the signed PDF, a
 * tampered copy of it, and the error cases of firmarPAdES.
 */
package valdaza;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import valdaza.utiles.DNIeDriversNotFoundException;
import valdaza.utiles.DNIeException;
import valdaza.utiles.DNIeKeyStoreException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs through ValdaZa, --sign through Main, on the SoftHSM2 token of stubs/softhsm-dnie.sh that the build names.
 */
class ValdaZaTest
{

   /**
    * The token's PIN, used both for direct access here and for the Main run.
    */
   static final char[] PIN = "1234".toCharArray();

   /**
    * JUnit creates this folder once for the whole class; every test's files live here.
    */
   @TempDir
   static Path carpeta;

   /**
    * Path of the unsigned PDF, built in setup.
    */
   static String pdf;

   /**
    * Path the tests read the signed copy from, after the Main run.
    */
   static String firmado;

   /**
    * The token's certificate under the signing alias; the tests compare the PDF's signer against
    * it.
    */
   static X509Certificate cert;

   /**
    * The SHA256withRSA signature of "acta", made directly on the token.
    */
   static byte[] firmaRaw;

   @BeforeAll
   static void firmar() throws Exception
   {
      // This opens a separate provider instance on the same driver that ValdaZa and Main use.
      AuthProvider token = (AuthProvider) Security.getProvider("SunPKCS11")
              .configure("--name=Prueba\nlibrary=" + System.getProperty("dnie.pkcs11"));
      KeyStore dnie = KeyStore.getInstance("PKCS11", token);
      dnie.load(null, PIN);
      cert = (X509Certificate) dnie.getCertificate("CertFirmaDigital");
      Signature firmador = Signature.getInstance("SHA256withRSA", token);
      firmador.initSign((PrivateKey) dnie.getKey("CertFirmaDigital", PIN));
      firmador.update("acta".getBytes());
      firmaRaw = firmador.sign();
      // Logging out lets the later logins by ValdaZa and by the Main process begin with their own
      // PIN.
      token.logout();

      pdf = carpeta.resolve("contrato.PDF").toString();
      Document documento = new Document();
      PdfWriter.getInstance(documento, new FileOutputStream(pdf));
      documento.open();
      documento.add(new Paragraph("Contrato"));
      documento.close();
      firmado = carpeta.resolve("contrato.signed.pdf").toString();
      // The reason is passed wrapped in quotes, and the reason check below expects it without
      // them.
      new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
              "-Ddnie.pkcs11=" + System.getProperty("dnie.pkcs11"), "valdaza.commander.Main", "--sign", pdf, "--pin",
              new String(PIN), "--motivo", "\"Conforme\"").start().waitFor();
   }

   @Test
   void verificarFirmaRaw() throws Exception
   {
      ValdaZa valdaza = new ValdaZa();

      assertTrue(valdaza.verificarFirma(firmaRaw, "acta".getBytes(), cert));
      assertFalse(valdaza.verificarFirma(firmaRaw, "otra".getBytes(), cert));
      // A signature cut to 100 bytes cannot be checked at all, so an exception is expected rather
      // than false.
      assertThrows(DNIeException.class,
              () -> valdaza.verificarFirma(Arrays.copyOf(firmaRaw, 100), "acta".getBytes(), cert));
   }

   @Test
   void firmarConLaClaveDelDNIe() throws Exception
   {
      AcroFields campos = new PdfReader(firmado).getAcroFields();
      PdfPKCS7 firma = campos.verifySignature(campos.getSignedFieldNames().get(0));

      assertTrue(firma.verify());
      assertEquals(cert, firma.getSigningCertificate());
      assertEquals("Conforme", firma.getReason());
   }

   @Test
   void erroresAlFirmar() throws Exception
   {
      ValdaZa valdaza = new ValdaZa();
      String destino = carpeta.resolve("error.pdf").toString();

      // A wrong PIN makes the key store fail to load.
      assertThrows(DNIeKeyStoreException.class,
              () -> valdaza.firmarPAdES(pdf, destino, "9999".toCharArray(), null, null, null, 0, 0, 1, 1));
      // The missing source file is caught before the driver is opened.
      assertThrows(FileNotFoundException.class,
              () -> valdaza.firmarPAdES(destino + ".no", destino, PIN, null, null, null, 0, 0, 1, 1));
      // setProperty returns the old driver path, so it can be put back afterwards; abrirDriver
      // reads the property on every call.
      String driver = System.setProperty("dnie.pkcs11", destino + ".so");
      assertThrows(DNIeDriversNotFoundException.class,
              () -> valdaza.firmarPAdES(pdf, destino, PIN, null, null, null, 0, 0, 1, 1));
      System.setProperty("dnie.pkcs11", driver);
   }

   @Test
   void verificarFirmaPAdES() throws Exception
   {
      ValdaZa valdaza = new ValdaZa();
      byte[] bytes = Files.readAllBytes(Path.of(firmado));
      // The index plus 10 lands on the '1' of "Signature1", which becomes '2'; the test expects
      // the changed bytes to break the signature.
      bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("(Signature1)") + 10] = '2';
      Path alterado = Files.write(carpeta.resolve("alterado.pdf"), bytes);

      assertTrue(valdaza.verificarFirmaPAdES(firmado));
      assertFalse(valdaza.verificarFirmaPAdES(alterado.toString()));
      // A PDF with no signatures counts as unverified.
      assertFalse(valdaza.verificarFirmaPAdES(pdf));
      assertThrows(DNIeException.class, () -> valdaza.verificarFirmaPAdES(pdf + ".no"));
   }
}
