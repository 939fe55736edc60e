/*
 * Symbology setting classes whose setters take a context and a value and keep nothing, so enabling
 * a symbology or setting a minimum length has no effect here; every class inherits setEnabled from
 * Properties, and Code128 and Code39 also inherit setMinChars.
 */
package com.codecorp.symbology;

import android.content.Context;

/**
 * Stand-in for Code Corp's Cortex symbology settings (com.codecorp, not served). The settings only
 * matter to a licensed decoder, which the stand-in never is (see CortexDecoderLibrary), so they are
 * taken and not kept.
 */
public class Symbologies {
    public static class Properties {
        public void setEnabled(Context context, boolean enabled) {
        }
    }

    public static class MinCharsProperties extends Properties {
        public void setMinChars(Context context, int minChars) {
        }
    }

    public static class EAN13Properties extends Properties {
    }

    public static class UPCAProperties extends Properties {
    }

    public static class UPCEProperties extends Properties {
        public void setExpansionEnabled(Context context, boolean enabled) {
        }
    }

    public static class Code128Properties extends MinCharsProperties {
    }

    public static class Interleaved2of5Properties extends Properties {
    }

    public static class EAN8Properties extends Properties {
    }

    public static class DataMatrixProperties extends Properties {
    }

    public static class GS1DataBar14Properties extends Properties {
    }

    public static class Code39Properties extends MinCharsProperties {
    }

    public static class QRProperties extends Properties {
    }

    public static class MicroQRProperties extends Properties {
    }

    public static class AustraliaPostProperties extends Properties {
    }

    public static class AztecProperties extends Properties {
    }

    public static class BC412Properties extends Properties {
    }

    public static class CanadaPostProperties extends Properties {
    }

    public static class CodabarProperties extends Properties {
    }

    public static class CodablockFProperties extends Properties {
    }

    public static class Code11Properties extends Properties {
    }

    public static class Code32Properties extends Properties {
    }

    public static class Code49Properties extends Properties {
    }

    public static class Code93Properties extends Properties {
    }

    public static class CompositeCodeProperties extends Properties {
    }

    public static class DotCodeProperties extends Properties {
    }

    public static class DutchPostProperties extends Properties {
    }

    public static class GoCodeProperties extends Properties {
    }

    public static class GridMatrixProperties extends Properties {
    }

    public static class HanXinCodeProperties extends Properties {
    }

    public static class HongKong2of5Properties extends Properties {
    }

    public static class IATA2of5Properties extends Properties {
    }

    public static class JapanPostProperties extends Properties {
    }

    public static class KoreaPostProperties extends Properties {
    }

    public static class Matrix2of5Properties extends Properties {
    }

    public static class MaxiCodeProperties extends Properties {
    }

    public static class MicroPDF417Properties extends Properties {
    }

    public static class MSIPlesseyProperties extends Properties {
    }

    public static class NEC2of5Properties extends Properties {
    }

    public static class PDF417Properties extends Properties {
    }

    public static class PharmacodeProperties extends Properties {
    }

    public static class PlesseyProperties extends Properties {
    }

    public static class RoyalMailProperties extends Properties {
    }

    public static class Straight2of5Properties extends Properties {
    }

    public static class TelepenProperties extends Properties {
    }

    public static class TriopticProperties extends Properties {
    }

    public static class UPUProperties extends Properties {
    }

    public static class USPSIntelligentMailProperties extends Properties {
    }

    public static class USPSPlanetProperties extends Properties {
    }

    public static class USPSPostnetProperties extends Properties {
    }
}
