/*
 * Holds three mutable module-internal strings: signature, data and type.
 */
package com.fennotra.news.model

class Paywall(
	internal var signature: String,
	internal var data: String,
	internal var type: String)
