package valdaza.utiles;

/**
 * A signature or a PDF could not be read, checked or written.
 */
public class DNIeException extends Exception
{

   /**
    * The cause is kept, so the library's own signature or PDF error stays visible.
    */
   public DNIeException(String mensaje, Throwable causa)
   {
      super(mensaje, causa);
   }
}
