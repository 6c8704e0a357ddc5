package valdaza;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import valdaza.utiles.AutochequeoException;
import valdaza.utiles.DNIeCardNotFoundException;
import valdaza.utiles.DNIeDriversNotFoundException;
import valdaza.utiles.DNIeException;
import valdaza.utiles.DNIeKeyStoreException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.security.auth.login.LoginException;

/**
 * Signs PDF files with the key of the Spanish electronic ID card (DNIe), reached through its
 * PKCS#11 driver, and verifies signatures.
 */
public class ValdaZa
{

   /** The signature algorithm of the card's key, and of the signatures checked here. */
   private static final String ALGORITMO_FIRMA = "SHA256withRSA";

   /**
    * The digest of the signed byte range. It must match the SHA-256 in ALGORITMO_FIRMA, or the
    * signed attributes and the signature disagree.
    */
   private static final String ALGORITMO_RESUMEN = "SHA-256";

   /** The path of the card's PKCS#11 driver, unless the system property dnie.pkcs11 names another. */
   private static final String DRIVER_DNIE = "/usr/lib/libpkcs11-dnie.so";

   /** The alias under which the card holds its signing key and certificate. */
   private static final String ALIAS_FIRMA = "CertFirmaDigital";

   /** The bytes reserved in the PDF for the PKCS#7 signature. */
   private static final int TAMANO_FIRMA = 16384;

   /**
    * The self-check that every job starts with: the signature algorithm must be available.
    */
   public ValdaZa() throws AutochequeoException
   {
      try
      {
         // The instance is thrown away. Only the lookup matters, and it fails where no installed
         // provider offers the algorithm.
         Signature.getInstance(ALGORITMO_FIRMA);
      }
      catch (NoSuchAlgorithmException ex)
      {
         throw new AutochequeoException("Servicio criptografico no disponible.", ex);
      }
   }

   /**
    * Verifies a raw detached signature over datos with the public key of cert. A signature that
    * cannot be checked at all throws DNIeException.
    */
   public boolean verificarFirma(byte[] firma, byte[] datos, X509Certificate cert) throws DNIeException
   {
      try
      {
         Signature verificador = Signature.getInstance(ALGORITMO_FIRMA);
         verificador.initVerify(cert);
         verificador.update(datos);
         // A signature of the wrong length throws rather than returning false.
         return verificador.verify(firma);
      }
      catch (GeneralSecurityException ex)
      {
         throw new DNIeException("No se puede verificar la firma.", ex);
      }
   }

   /**
    * True where the PDF holds at least one signature and each one verifies.
    */
   public boolean verificarFirmaPAdES(String pdfName) throws DNIeException
   {
      try
      {
         PdfReader reader = new PdfReader(pdfName);
         AcroFields campos = reader.getAcroFields();
         List<String> firmas = campos.getSignedFieldNames();
         // A PDF with no signatures starts at false, so it never counts as verified.
         boolean verificacion = !firmas.isEmpty();
         for (String nombre : firmas)
         {
            // One failing signature makes the result false, and the remaining signatures are still
            // checked.
            verificacion &= campos.verifySignature(nombre).verify();
         }
         reader.close();
         return verificacion;
      }
      catch (IOException | GeneralSecurityException | RuntimeException ex)
      {
         // Unchecked errors from the PDF parser are wrapped too, so callers handle a single
         // exception type.
         throw new DNIeException("No se puede leer el fichero " + pdfName, ex);
      }
   }

   /**
    * Signs pdfName with the card's signing key and writes the result to destName, with the
    * signature shown on page 1 in the given rectangle.
    */
   public void firmarPAdES(String pdfName, String destName, char[] pin, String motivo, String localizacion,
           String contacto, float lowerleftx, float lowerlefty, float upperrightx, float upperrighty)
           throws DNIeException, DNIeKeyStoreException, DNIeCardNotFoundException, DNIeDriversNotFoundException,
           FileNotFoundException
   {
      // This is checked before the driver starts, so a missing input never touches the card.
      if (!new File(pdfName).isFile())
      {
         throw new FileNotFoundException(pdfName);
      }
      Provider proveedor = abrirDriver();
      try
      {
         PrivateKey clave;
         Certificate[] cadena;
         try
         {
            KeyStore almacen = KeyStore.getInstance("PKCS11", proveedor);
            // Loading with the PIN logs in to the card. A wrong PIN ends up as
            // DNIeKeyStoreException.
            almacen.load(null, pin);
            clave = (PrivateKey) almacen.getKey(ALIAS_FIRMA, pin);
            cadena = almacen.getCertificateChain(ALIAS_FIRMA);
         }
         catch (GeneralSecurityException | IOException ex)
         {
            throw new DNIeKeyStoreException("No se puede abrir el almacen de claves del DNIe.", ex);
         }
         // An absent alias gives null here instead of an exception.
         if (clave == null || cadena == null)
         {
            throw new DNIeKeyStoreException("El DNIe no tiene clave de firma " + ALIAS_FIRMA, null);
         }
         try
         {
            PdfReader reader = new PdfReader(pdfName);
            // '\0' keeps the input's PDF version.
            PdfStamper stamper = PdfStamper.createSignature(reader, new FileOutputStream(destName), '\0');
            PdfSignatureAppearance apariencia = stamper.getSignatureAppearance();
            // No private key is handed over. The card makes the signature below, and close() puts
            // it in.
            apariencia.setCrypto(null, cadena, null, PdfSignatureAppearance.WINCER_SIGNED);
            apariencia.setReason(motivo);
            apariencia.setLocation(localizacion);
            apariencia.setContact(contacto);
            // The signature goes on page 1. A null field name lets the library choose the name.
            apariencia.setVisibleSignature(new Rectangle(lowerleftx, lowerlefty, upperrightx, upperrighty), 1, null);
            // This same Calendar is passed to the signed attributes and to the encoding. A
            // different time would break the signature.
            Calendar fecha = Calendar.getInstance();
            apariencia.setSignDate(fecha);
            apariencia.setCryptoDictionary(new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED));
            // The hex placeholder takes two characters per byte plus its angle brackets: 16384 * 2
            // + 2 = 32770.
            apariencia.preClose(Map.of(PdfName.CONTENTS, TAMANO_FIRMA * 2 + 2));

            // The document's digest goes into the signed attributes, which the card's key signs
            MessageDigest resumen = MessageDigest.getInstance(ALGORITMO_RESUMEN);
            // The range stream is the whole output except the Contents placeholder.
            byte[] hash = resumen.digest(apariencia.getRangeStream().readAllBytes());
            // It holds only the chain, and the signature value comes from the card.
            PdfPKCS7 pkcs7 = new PdfPKCS7(null, cadena, null, ALGORITMO_RESUMEN, null, false);
            Signature firmador = Signature.getInstance(ALGORITMO_FIRMA, proveedor);
            firmador.initSign(clave);
            // The card signs the encoded attributes that embed the hash, not the hash itself.
            firmador.update(pkcs7.getAuthenticatedAttributeBytes(hash, fecha, null));
            pkcs7.setExternalDigest(firmador.sign(), null, clave.getAlgorithm());

            PdfDictionary firma = new PdfDictionary();
            // The bytes are zero-padded to exactly the reserved size, so the placeholder's length
            // and the byte ranges stay fixed.
            byte[] contenido = Arrays.copyOf(pkcs7.getEncodedPKCS7(hash, fecha), TAMANO_FIRMA);
            // Hex writing matches the hex placeholder reserved in preClose.
            firma.put(PdfName.CONTENTS, new PdfString(contenido).setHexWriting(true));
            apariencia.close(firma);
         }
         catch (Exception ex)
         {
            throw new DNIeException("No se puede firmar el fichero " + pdfName, ex);
         }
      }
      finally
      {
         // Logout runs even when signing fails, so the card never keeps a logged-in session.
         cerrarSesion(proveedor);
      }
   }

   /**
    * Starts the card's PKCS#11 driver through the SunPKCS11 provider.
    */
   private Provider abrirDriver() throws DNIeDriversNotFoundException, DNIeCardNotFoundException
   {
      // The system property dnie.pkcs11 overrides the default driver path, and the tests rely on
      // it.
      String driver = System.getProperty("dnie.pkcs11", DRIVER_DNIE);
      if (!new File(driver).isFile())
      {
         throw new DNIeDriversNotFoundException("No existe el driver " + driver, null);
      }
      try
      {
         // The leading "--" makes the argument inline configuration text, not a file name.
         Provider proveedor = Security.getProvider("SunPKCS11").configure("--name=DNIe\nlibrary=" + driver);
         // Without a card the provider offers no key store
         KeyStore.getInstance("PKCS11", proveedor);
         return proveedor;
      }
      catch (ProviderException | KeyStoreException ex)
      {
         // A driver that cannot load, or has no token, fails here.
         throw new DNIeCardNotFoundException("El driver " + driver + " no muestra ningun DNIe.", ex);
      }
   }

   /**
    * Logs out of the card, so that the next call logs in with its own PIN.
    */
   private void cerrarSesion(Provider proveedor)
   {
      // The SunPKCS11 provider is an AuthProvider. A failed logout is only logged, so it never
      // hides the outcome of signing.
      try
      {
         ((AuthProvider) proveedor).logout();
      }
      catch (LoginException ex)
      {
         Logger.getLogger(ValdaZa.class.getName()).log(Level.WARNING, "No se puede cerrar la sesion del DNIe.", ex);
      }
   }
}
