package valdaza.utiles;

/**
 * The self-check found a cryptographic service missing.
 */
public class AutochequeoException extends Exception
{

   /**
    * The cause is kept, so the missing algorithm's own exception stays visible.
    */
   public AutochequeoException(String mensaje, Throwable causa)
   {
      super(mensaje, causa);
   }
}
