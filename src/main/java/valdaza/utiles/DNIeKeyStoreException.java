package valdaza.utiles;

/**
 * The card's key store could not be opened, or holds no signing key.
 */
public class DNIeKeyStoreException extends Exception
{

   /**
    * The cause is null when the store opened but holds no key for the alias.
    */
   public DNIeKeyStoreException(String mensaje, Throwable causa)
   {
      super(mensaje, causa);
   }
}
