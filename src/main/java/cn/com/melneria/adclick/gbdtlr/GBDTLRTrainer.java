/*
 * Declares an empty trainer class with no fields or methods.
 */
package cn.com.melneria.adclick.gbdtlr;

public class GBDTLRTrainer {

}
