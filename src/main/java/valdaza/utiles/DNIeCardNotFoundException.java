package valdaza.utiles;

/**
 * The card's driver could not start, or shows no card.
 */
public class DNIeCardNotFoundException extends Exception
{

   /**
    * The cause is kept, so the provider or key store error stays visible.
    */
   public DNIeCardNotFoundException(String mensaje, Throwable causa)
   {
      super(mensaje, causa);
   }
}
