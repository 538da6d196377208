/*
 * The common type for query literals. Each is method defaults to false and each as method defaults
 * to throwing, and a concrete value class overrides the pair for its own kind along with type().
 * Callers branch on is or type() and then narrow with the matching as method.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.server.query.parser.Util;

public interface OQueryVal extends Visitable {

   default boolean isFilter(){
      return false;
   }
   default boolean isComposition(){
      return false;
   }
   default boolean isString(){
      return false;
   }
   default boolean isNumber(){
      return false;
   }
   default boolean isInteger(){
      return false;
   }
   default boolean isBool(){
      return false;
   }
   default boolean isObject(){
      return false;
   }
   default boolean isNull(){
      return false;
   }
   default boolean isRegex(){
      return false;
   }
   default boolean isArray(){
      return false;
   }
   default boolean isDate(){
      return false;
   }

   Type type();

   /**
    * The as methods throw a RuntimeException with a message from Util.typeErrorMessage(expected,
    * actual) when the value is of another kind, e.g. calling asNumber on OQueryBool.TRUE.
    */
   default OQueryString asString() {
      throw new RuntimeException(Util.typeErrorMessage(OQueryString.class, getClass()));
   }
   default OQueryNull asNull() {
      throw new RuntimeException(Util.typeErrorMessage(OQueryNull.class, getClass()));
   }
   default OQueryNumber asNumber() {
      throw new RuntimeException(Util.typeErrorMessage(OQueryNumber.class, getClass()));
   }
   default OQueryBool asBool() {
      throw new RuntimeException(Util.typeErrorMessage(OQueryBool.class, getClass()));
   }
   default OQueryRegex asRegex() {
      throw new RuntimeException(Util.typeErrorMessage(OQueryRegex.class, getClass()));
   }
   default OQueryArray asArray() {
      throw new RuntimeException(Util.typeErrorMessage(OQueryArray.class, getClass()));
   }
   default OQueryObject asObject() {
      throw new RuntimeException(Util.typeErrorMessage(OQueryObject.class, getClass()));
   }
   default OQueryDate asDate() {
      throw new RuntimeException(Util.typeErrorMessage(OQueryDate.class, getClass()));
   }

   /**
    * A tag for the kind of a value, usable in switch statements and compared directly by
    * OQueryArray.isUniform.
    */
   enum Type{
      FILTER,
      COMPOSITION,
      STRING,
      INTEGER,
      NUMBER,
      BOOL,
      OBJECT,
      NULL,
      REGEX,
      ARRAY,
      DATE
   }
   /**
    * Appends this value's toString to the given builder and returns that same builder, so calls
    * can be chained.
    */
   default StringBuilder toString(StringBuilder sb){
      return sb.append(this);
   }
}
