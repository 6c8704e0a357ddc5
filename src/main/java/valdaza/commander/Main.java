/*
 * Command-line front end that uses the first argument to choose one of three operations: verify a
 * signed PDF, verify a detached signature against a data file and an X.509 certificate, or sign a
 * PDF with the DNIe. Each operation builds a fresh ValdaZa instance. main reads positional
 * arguments, calls one private operation and passes its integer result to System.exit, so callers
 * read the outcome from the exit status. The verify and sign paths print a one-word result on
 * standard output and log failures through java.util.logging before returning a distinct negative
 * code. A missing or unknown command prints the usage text instead.
 */
package valdaza.commander;

import valdaza.ValdaZa;
import valdaza.utiles.AutochequeoException;
import valdaza.utiles.DNIeCardNotFoundException;
import valdaza.utiles.DNIeDriversNotFoundException;
import valdaza.utiles.DNIeException;
import valdaza.utiles.DNIeKeyStoreException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main
{

   /**
    * Returns 0 for a valid signature, -1 for an invalid one, -2 when ValdaZa raises DNIeException
    * while reading the file, and -3 when AutochequeoException escapes.
    */
   private int verify(String pdfName)
   {
      try
      {
         // Any AutochequeoException, whether from the constructor or the verification call, passes
         // the inner catch and reaches the outer one, giving -3.
         ValdaZa dnieF = new ValdaZa();
         try
         {
            boolean verificacion = dnieF.verificarFirmaPAdES(pdfName);
            if (verificacion)
            {
               System.out.println("SUCCESS");
               return 0;
            }
            else
            {
               System.out.println("INVALID");
               return -1;
            }
         }
         catch (DNIeException ex)
         {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Error accediendo al fichero " + pdfName, ex);
            return -2;
         }
      }
      catch (AutochequeoException ex)
      {
         Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);

         return -3;
      }
   }

   /**
    * Reads the whole file into memory. On an IOException the error is logged and the bytes
    * collected so far are returned, which may be an empty array.
    */
   private byte[] fileToByteArray(String path)
   {
      InputStream is = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
         is = new FileInputStream(path);
         if (is == null)
         {
            return new byte[0];
         }

         int nBytes = 0;
         byte buffer[] = new byte[4096];
         // Copies up to 4096 bytes per read until read returns -1 at end of file, writing only the
         // nBytes actually filled.
         while ((nBytes = is.read(buffer)) != -1)
         {
            baos.write(buffer, 0, nBytes);
         }

         baos.flush();

         is.close();
      }
      catch (IOException e)
      {
         Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, e);
      }
      return baos.toByteArray();
   }

   /**
    * Loads the certificate from cerFile, reads the signature and data files as raw bytes, and
    * hands all three to ValdaZa.verificarFirma. It returns 0 if valid, -1 if invalid, -2 for
    * DNIeException, -3 for AutochequeoException, and -4 for any other exception, such as
    * certificate parsing or file opening errors.
    */
   private int verifyraw(String sigFile, String txtFile, String cerFile)
   {
      try
      {
         ValdaZa dnieF = new ValdaZa();
         try
         {
            FileInputStream fisCert = new FileInputStream(cerFile);
            // The certificate file must hold an X.509 certificate in a form CertificateFactory
            // accepts; otherwise the exception falls through to the catch-all and yields -4.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(fisCert);
            fisCert.close();
            byte[] firmaFichero = fileToByteArray(sigFile);
            byte[] datosFichero = fileToByteArray(txtFile);

            boolean verificacion = dnieF.verificarFirma(firmaFichero, datosFichero, cert);
            if (verificacion)
            {
               System.out.println("SUCCESS");
               return 0;
            }
            else
            {
               System.out.println("INVALID");
               return -1;
            }
         }
         catch (DNIeException ex)
         {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Error accediendo al fichero " + sigFile, ex);
            return -2;
         }
      }
      catch (AutochequeoException ex)
      {
         Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
         return -3;
      }
      catch (Exception ex)
      {
         Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
         return -4;
      }
   }

   /**
    * Removes at most one double quote from each end, so "\"Madrid\"" becomes "Madrid". A lone "\""
    * becomes an empty string because the first strip leaves nothing to end with a quote.
    */
   static String stripLeadingAndTrailingQuotes(String str)
   {
      if (str.startsWith("\""))
      {
         str = str.substring(1, str.length());
      }
      if (str.endsWith("\""))
      {
         str = str.substring(0, str.length() - 1);
      }
      return str;
   }

   /**
    * Maps each failure type to its own exit code: -1 for DNIeException, -2 for the keystore, -3
    * for a missing card, -4 for missing drivers, -5 for a missing file, and -6 for the self-check.
    * Success prints "Signed" and returns 0.
    */
   private int sign(String pdfName, String destName, String pin, String motivo, String localizacion,
           String contacto, float lowerleftx, float lowerlefty, float upperrightx, float upperrighty)
   {
      try
      {
         ValdaZa dnieF = new ValdaZa();
         try
         {
            // The PIN is passed on as a char array built from the argument string.
            dnieF.firmarPAdES(pdfName, destName, pin.toCharArray(),
                    motivo, localizacion, contacto, lowerleftx, lowerlefty, upperrightx, upperrighty);
            System.out.println("Signed");
            return 0;
         }
         catch (DNIeException ex)
         {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Error accediendo al fichero pdf.", ex);
            return -1;
         }
         catch (DNIeKeyStoreException ex)
         {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Error en KeyStore.", ex);
            return -2;
         }
         catch (DNIeCardNotFoundException ex)
         {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "No se ha introducido el DNIe.", ex);
            return -3;
         }
         catch (DNIeDriversNotFoundException ex)
         {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "No se encuentran los drivers del DNIe.", ex);
            return -4;
         }
         catch (FileNotFoundException ex)
         {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "No se encuentra el fichero.", ex);
            return -5;
         }
      }
      catch (AutochequeoException ex)
      {
         Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
         Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Error autochequeo.", ex);
         return -6;
      }
   }

   /**
    * The defaults listed here for the signature rectangle match the values main starts from before
    * reading options.
    */
   private String use()
   {
      return "DNIe Framework Commander 1\n" + "Uso:\n [--verify /pdf/file/url.pdf] : verificar un fichero pdf \n"
              + " Uso:\n [--verifyraw /sig/file/url.sig] : verificar un fichero pdf \n"
              + " [--sign /pdf/file/url.pdf --pin pin_dnie] : crear un fichero *.signed.pdf\n"
              + "Opciones firma:\n" + "--motivo \"Motivo\"\n" + "--localizacion \"Localizacion\"\n"
              + "--contacto \"Contacto\"\n" + "--lowerleftx 100.0\n" + "--lowerlefty 300.0\n" + "--upperrightx 400.0\n"
              + "--upperrighty 100.0\n";
   }

   /**
    * @param args the command line arguments
    */
   public static void main(String[] args)
   {
      if (args.length > 0)
      {
         if (args[0].equalsIgnoreCase("--verify"))
         {
            // Only the value at index 1 is read; any later arguments are ignored.
            String pdfName = args[1];

            int err = new Main().verify(pdfName);

            System.exit(err);
         }
         else if (args[0].equalsIgnoreCase("--verifyraw"))
         {
            // Values sit at odd positions 1, 3 and 5; the tokens at indexes 2 and 4 are not
            // inspected, so any label may occupy them.
            String sigFile = args[1];
            String txtFile = args[3];
            String cerFile = args[5];

            int err = new Main().verifyraw(sigFile, txtFile, cerFile);

            System.exit(err);
         }
         else if (args[0].equalsIgnoreCase("--sign") && args[2].equalsIgnoreCase("--pin"))
         {
            String pdfName = args[1];
            // A trailing ".pdf", in any case, gives way to ".signed.pdf": "doc.PDF" becomes "doc.signed.pdf".
            String destName = pdfName.replaceFirst("(?i)\\.pdf$", "") + ".signed.pdf";
            String pin = args[3];
            String motivo = null;
            String localizacion = null;
            String contacto = null;
            // Default rectangle corners, which apply unless the matching option overrides them:
            // lower-left (100, 300) and upper-right (400, 100).
            float lowerleftx = Float.valueOf("100.0");
            float lowerlefty = Float.valueOf("300.0");
            float upperrightx = Float.valueOf("400.0");
            float upperrighty = Float.valueOf("100.0");
            // Scans every argument after the PIN for option names and takes the following argument
            // as the value. The index advances by one, so a value token is also checked as a name.
            // When an option appears twice, the later value wins.
            for (int i = 4; i < args.length; i++)
            {
               if (args[i].equalsIgnoreCase("--motivo"))
               {
                  motivo = stripLeadingAndTrailingQuotes(args[i + 1]);
               }
               else if (args[i].equalsIgnoreCase("--localizacion"))
               {
                  localizacion = stripLeadingAndTrailingQuotes(args[i + 1]);
               }
               else if (args[i].equalsIgnoreCase("--contacto"))
               {
                  contacto = stripLeadingAndTrailingQuotes(args[i + 1]);
               }
               else if (args[i].equalsIgnoreCase("--lowerleftx"))
               {
                  lowerleftx = Float.valueOf(args[i + 1]);
               }
               else if (args[i].equalsIgnoreCase("--lowerlefty"))
               {
                  lowerlefty = Float.valueOf(args[i + 1]);
               }
               else if (args[i].equalsIgnoreCase("--upperrightx"))
               {
                  upperrightx = Float.valueOf(args[i + 1]);
               }
               else if (args[i].equalsIgnoreCase("--upperrighty"))
               {
                  upperrighty = Float.valueOf(args[i + 1]);
               }
            }
            // Motivo, localizacion and contacto stay null unless their options were given.
            int err = new Main().sign(pdfName, destName, pin, motivo, localizacion, contacto, lowerleftx,
                    lowerlefty, upperrightx, upperrighty);

            System.exit(err);
         }
         else
         {
            // An unrecognised command prints the usage to standard error and returns without
            // System.exit.
            System.err.println(new Main().use());
         }

      }
      else
      {
         // With no arguments at all, the usage goes to standard output instead.
         System.out.println(new Main().use());
      }
   }

}
