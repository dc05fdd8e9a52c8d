/*
 * Immutable, serializable holder of three values with value-based equality. Two Triples are equal
 * when each pair of components is equal, nulls included, as checked by Kotlin's
 * Intrinsics.areEqual.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Triple<A, B, C> implements Serializable  {

 public final A component1;
 public final B component2;

 public final C component3;

 public Triple(A component1, B component2, C component3) {
  this.component1 = component1;
  this.component2 = component2;
  this.component3 = component3;
 }

 public final A component1() {
  return component1;
 }

 public final B component2() {
  return component2;
 }

 public final C component3() {
  return component3;
 }

 @Override
 public boolean equals(Object other) {
  if (this == other) {
   return true;
  }
  if ((!(other instanceof Triple)) || (!Intrinsics.areEqual(component1, ((Triple)other).component1)) || (!Intrinsics.areEqual(component2, ((Triple)other).component2)) || (!Intrinsics.areEqual(component3, ((Triple)other).component3))) {
   return false;
  }
  return true;
 }

 @Override
 public int hashCode()
 {
  // Combines the components as (h1*31 + h2)*31 + h3, with null hashing to 0. For example,
  // Triple(1, 2, 3) of Integers gives (1*31+2)*31+3 = 1026.
  return (((component1 == null ? 0 : component1.hashCode()) * 31 + (component2 == null ? 0 : component2.hashCode())) * 31 + (component3 == null ? 0 : component3.hashCode()));
 }

 @Override
 public String toString()
 {
  // Prints as (a, b, c), so a null component shows as "null".
  return "(" + component1 + ", " + component2 + ", " + component3 + ')';
 }
}
