package valdaza.utiles;

/**
 * The card's PKCS#11 driver library is not there.
 */
public class DNIeDriversNotFoundException extends Exception
{

   /**
    * The cause is always null here, because the missing path is in the message.
    */
   public DNIeDriversNotFoundException(String mensaje, Throwable causa)
   {
      super(mensaje, causa);
   }
}
