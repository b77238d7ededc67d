/*
 * Merges an imported gene report into the stored one, rebuilds gene rows and profile signals from
 * the merged sources, then persists everything.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.GeneItem
import cn.mellatec.health.data.HealthProfile
import cn.mellatec.health.data.Store

object GeneSourceImporter {
    fun save(response: GeneSourceImport, db: Store = Store.shared): GeneReportData {
        val data = GeneReportMerger.merge(GeneReportStore.loadStructured(), response)
        val signals = GeneReportMerger.signals(data.sources ?: emptyList())
        // Creates and registers a profile when none exists.
        val profile = db.healthProfiles.firstOrNull() ?: HealthProfile().also { db.healthProfiles.add(it) }
        // Rows are rebuilt from scratch in card order.
        db.genes.clear()
        GeneReportMerger.cards(data.sources ?: emptyList()).forEachIndexed { i, card ->
            db.genes.add(GeneItem(card.gene, card.domain, card.detail, card.tone, card.category ?: "disease", i))
        }
        profile.geneSignalsJSON = signals
        // Throws if the structured save fails, so db.save below is not reached.
        GeneReportStore.saveStructured(data).getOrThrow()
        db.save()
        GeneReportStore.url.delete()
        AssessStore.geneSignalsRaw = profile.geneSignalsJSON
        return data
    }
}
