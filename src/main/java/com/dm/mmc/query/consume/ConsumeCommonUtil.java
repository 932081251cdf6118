/*
 * An empty public class that declares no fields, methods or constructors.
 */
package com.dm.mmc.query.consume;

public class ConsumeCommonUtil {
}
