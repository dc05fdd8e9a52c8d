/*
 * Filter condition using the array-contains operator: a document matches only when its field at
 * the column is an array in which DocumentValues.contains finds the condition's value.
 */
package unnamed;

public class ArrayContainsCondition extends FilterCondition {
    public ArrayContainsCondition(DocumentFieldPath campo, DocumentValue valor) {
        super(campo, Operator.ARRAY_CONTAINS, valor);
    }

    @Override
    public boolean matches(StoredDocument documento) {
        DocumentValue campo = documento.getField(getColumn());
        // A missing or non-array field never matches.
        if (!DocumentValues.isArray(campo)) {
            return false;
        }

        return DocumentValues.contains(campo.getArrayValue(), getValue());
    }
}
