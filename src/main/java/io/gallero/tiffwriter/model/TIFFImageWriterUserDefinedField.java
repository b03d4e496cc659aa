/*
 * Holds one custom TIFF tag as an immutable value: a name, a numeric tag, a type marker and one
 * typed value. Each static factory picks a private constructor by its parameter's Java type, and
 * that constructor sets only the matching value field and type, leaving the other two null.
 * Readers should check getFieldType before calling the matching value getter.
 */
package io.gallero.tiffwriter.model;

public class TIFFImageWriterUserDefinedField {
    private final String fieldName;
    private final Integer fieldTag;
    private final TIFFWriterUserDefinedFieldType fieldType;

    private final Integer intValue;
    private final Double doubleValue;
    private final String stringValue;

    /**
     * The factory's declared parameter type fixes which constructor runs. So a null value still
     * gets the factory's field type, here NumericInteger, with all three value fields null.
     */
    public static TIFFImageWriterUserDefinedField fieldWithIntValue(Integer value, String fieldName, int fieldTag) {
        return new TIFFImageWriterUserDefinedField(value, fieldName, fieldTag);
    }

    public static TIFFImageWriterUserDefinedField fieldWithDoubleValue(Double value, String fieldName, int fieldTag) {
        return new TIFFImageWriterUserDefinedField(value, fieldName, fieldTag);
    }

    public static TIFFImageWriterUserDefinedField fieldWithStringValue(String value, String fieldName, int fieldTag) {
        return new TIFFImageWriterUserDefinedField(value, fieldName, fieldTag);
    }

    /**
     * fieldTag arrives as a primitive int and is boxed into the Integer field, so getFieldTag
     * never returns null.
     */
    private TIFFImageWriterUserDefinedField(Integer value, String fieldName, int fieldTag) {
        this.intValue = value;
        this.doubleValue = null;
        this.stringValue = null;
        this.fieldType = TIFFWriterUserDefinedFieldType.NumericInteger;
        this.fieldName = fieldName;
        this.fieldTag = fieldTag;
    }

    private TIFFImageWriterUserDefinedField(Double value, String fieldName, int fieldTag) {
        this.intValue = null;
        this.doubleValue = value;
        this.stringValue = null;
        this.fieldType = TIFFWriterUserDefinedFieldType.NumericDouble;
        this.fieldName = fieldName;
        this.fieldTag = fieldTag;
    }

    private TIFFImageWriterUserDefinedField(String value, String fieldName, int fieldTag) {
        this.intValue = null;
        this.doubleValue = null;
        this.stringValue = value;
        this.fieldType = TIFFWriterUserDefinedFieldType.String;
        this.fieldName = fieldName;
        this.fieldTag = fieldTag;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public Integer getFieldTag() {
        return this.fieldTag;
    }

    /**
     * Callers use this to tell which one of getIntValue, getDoubleValue or getStringValue holds
     * the value; the other two return null.
     */
    public TIFFWriterUserDefinedFieldType getFieldType() {
        return this.fieldType;
    }

    public Integer getIntValue() {
        return this.intValue;
    }

    public Double getDoubleValue() {
        return this.doubleValue;
    }

    public String getStringValue() {
        return this.stringValue;
    }
}
