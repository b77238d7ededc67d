/*
 * Kotlinx-serializable model of gene-based guidance: a summary and sections of items, each item
 * carrying actions, foods, caution text and evidence ids, plus optional metadata and highlights.
 * Every property has a default, so decoding still succeeds when a field is absent from the input.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.Serializable

@Serializable
data class GeneGuidance(
    var summary: String = "",
    var sections: List<Section> = emptyList(),
    var generated_at: String = "",
    var fingerprint: String? = null,
    var model: String? = null,
    var prompt_version: String? = null,
    var status: String? = null,
    var context_facts: List<HealthContextFact>? = null,
    var failed_sections: List<String>? = null,
    var highlights: List<Highlight>? = null,
) {
    @Serializable
    data class Section(
        var key: String = "",
        var title: String = "",
        var summary: String = "",
        var items: List<Item> = emptyList(),
    ) {
        /**
         * Getter-only alias of key with no backing field, so it is not serialized.
         */
        val id: String get() = key
    }

    @Serializable
    data class Item(
        var id: String = "",
        var title: String = "",
        var why: String = "",
        var actions: List<String> = emptyList(),
        var foods: List<Food> = emptyList(),
        var caution: String = "",
        var evidence_ids: List<String> = emptyList(),
    )

    @Serializable
    data class Food(
        var name: String = "",
        var reason: String = "",
    )

    /**
     * Points at a Section by its key and an Item by its id, as plain strings that nothing here
     * checks.
     */
    @Serializable
    data class Highlight(
        var section_key: String = "",
        var item_id: String = "",
        var priority: String = "",
    )
}
