/*
 * A checked exception that carries only a message, with no cause and no extra fields.
 */
package cc.zalroria.prophet.types;

public class ProphetInternalException extends Exception {

   private static final long serialVersionUID = -8546137708993188347L;

   public ProphetInternalException(String message){
     super(message);
  }
}
