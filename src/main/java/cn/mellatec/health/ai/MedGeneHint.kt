/*
 * Holds one hint's title, detail, advice and level as strings.
 */
package cn.mellatec.health.ai

class MedGeneHint(val title: String, val detail: String, val advice: String, val level: String)
