/*
 * Merges imported gene reports for one person into a single stored report, and combines their card
 * lists and signal JSON. merge validates the import, then replaces or appends it among the stored
 * sources by source id. It then rebuilds every merged section, the highlights, the reading notes
 * and the meta from all sources. fingerprint ties the saved guidance to the exact set of sources.
 * cards and signals take the stored reports that merge returns in its sources list.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal object GeneReportMerger {
  fun merge(existing: GeneReportData?, incoming: GeneSourceImport): GeneReportData {
    val source = incoming.source
    // Text that fails to parse, or parses to something other than a JSON object, yields false and
    // leads to INVALID_REPORT.
    val signals = runCatching { Json.parseToJsonElement(incoming.gene_signals_json) is JsonObject }.getOrDefault(false)
    // The declared count must equal the number of gene cards, so a count of 3 with 2 cards is
    // rejected.
    if (source == null || source.owner_id.isEmpty() || source.report_id.isEmpty() || source.evidence.isEmpty() || source.signature.isEmpty() || incoming.count <= 0 || incoming.count != incoming.gene_cards.size || incoming.report.sections.isEmpty() || !signals) {
      throw GeneSourceFailure("报告来源或内容不完整，请从索真重新获取。", "INVALID_REPORT")
    }
    val reports = (existing?.sources ?: emptyList()).toMutableList()
    // This check runs before the import is added, so every stored source must share the incoming
    // owner_id.
    if (reports.any { it.source.owner_id != source.owner_id }) {
      throw GeneSourceFailure("当前档案已有其他受检人的报告。请返回并选择同一位受检人，家人的报告不能合并。", "SUBJECT_MISMATCH")
    }
    val report = GeneStoredReport(source, incoming.report.meta, incoming.report.sections, incoming.report.highlights, incoming.gene_cards, incoming.gene_signals_json, incoming.limitations)
    val index = reports.indexOfFirst { it.id == source.id }
    // Re-importing the same source id replaces that report in its existing position instead of
    // duplicating it.
    if (index >= 0) reports[index] = report else reports.add(report)
    val groups = mutableListOf<GeneReportData.Section>()
    for (sourceReport in reports) {
      for (section in sourceReport.sections) {
        // Overview and limitations sections are left out here, and a single limitations section is
        // rebuilt after the loop.
        if (section.key.startsWith("overview") || section.key == "limitations") continue
        // Numbered section keys (e.g. "cancer_2") are grouped under their base key
        val key = section.key.replace(Regex("_\\d+$"), "")
        // The first section seen for a key sets the group's title, icon and tone.
        if (groups.none { it.key == key }) groups += GeneReportData.Section(key, section.title, "", section.icon, section.tone, emptyList())
        val group = groups.indexOfFirst { it.key == key }
        val items = groups[group].items.toMutableList()
        for (item in section.items) {
          // The evidence id is the report id, a slash, then the item's sourceID or its id, for
          // example "R1/item7".
          val evidence = "${sourceReport.source.report_id}/${item.sourceID ?: item.id}"
          val sourceItem = item.copy(sourceID = evidence, sourceReportTitles = listOf(sourceReport.source.title), evidenceIDs = listOf(evidence))
          val existingItem = items.indexOfFirst { same(it, sourceItem) }
          // An equal item from another report is not added again; its evidence ids and report
          // titles are extended instead.
          if (existingItem >= 0) items[existingItem] = items[existingItem].copy(evidenceIDs = unique((items[existingItem].evidenceIDs ?: emptyList()) + evidence), sourceReportTitles = unique((items[existingItem].sourceReportTitles ?: emptyList()) + sourceReport.source.title))
          else items += sourceItem
        }
        // The subtitle is rewritten after each section, so it ends up counting the group's final
        // deduplicated items.
        groups[group] = groups[group].copy(subtitle = "${items.size} 项检测结果", items = items)
      }
    }
    // sortedBy is stable, so high items come before mid items and each level keeps group order,
    // with at most 12 kept.
    val highlights = groups.flatMap { s -> s.items.filter { it.level == "high" || it.level == "mid" }.map { GeneReportData.Highlight(it.id, it.name, it.badge, it.level, s.key) } }.sortedBy { if (it.level == "high") 0 else 1 }.take(12).toMutableList()
    val limits = unique(reports.flatMap { it.limitations })
    if (limits.isNotEmpty()) groups += GeneReportData.Section("limitations", "报告说明", "检测局限与阅读提示", "info.circle", "mistBlue", limits.mapIndexed { index, text -> GeneReportData.Item(name = "阅读提示 ${index + 1}", sub = text, level = "unknown", badge = "说明", group = "", detail = GeneReportData.Detail(medicalNote = text)) })
    // The latest non-empty released_at is found by string comparison, and the first report's date
    // is used when all are empty.
    val meta = reports.first().meta.copy(date = reports.mapNotNull { it.source.released_at.takeIf(String::isNotEmpty) }.maxOrNull() ?: reports.first().meta.date, sampleId = "索真报告 · 已合并 ${reports.size} 份")
    val merged = GeneReportData(meta, highlights, groups, reports)
    // Existing guidance is kept only when the set of source reports is unchanged
    return if (fingerprint(existing?.sources ?: emptyList()) == fingerprint(reports)) merged.copy(guidance = existing?.guidance) else merged
  }

  fun fingerprint(records: List<GeneStoredReport>): String = sha256(records.sortedBy { it.id }.joinToString("\n") { it.source.evidence + it.source.signature })
  /**
   * Items match on every shown field except ids, evidence and titles, so the same finding from two
   * reports collapses into one.
   */
  private fun same(a: GeneReportData.Item, b: GeneReportData.Item) = a.name == b.name && a.sub == b.sub && a.badge == b.badge && a.level == b.level && a.group == b.group && a.detail == b.detail
  /**
   * Empty strings are dropped and the first occurrence keeps its place, so ["a", "", "a", "b"]
   * becomes ["a", "b"].
   */
  fun unique(strings: List<String>): List<String> { val seen = mutableSetOf<String>(); return strings.filter { it.isNotEmpty() && seen.add(it) } }

  fun cards(records: List<GeneStoredReport>): List<GeneCard> {
    val seen = mutableSetOf<String>()
    // The unit separator keeps fields apart in the key, so "ab"+"c" and "a"+"bc" stay distinct,
    // and a null category counts as empty.
    return records.flatMap { it.cards }.filter { seen.add(listOf(it.category ?: "", it.gene, it.domain, it.detail).joinToString("\u001F")) }
  }

  fun signals(records: List<GeneStoredReport>): String {
    val objects = linkedMapOf<String, JsonElement>()
    var diseases = linkedMapOf<String, JsonObject>()
    var pgx = linkedMapOf<String, JsonObject>()
    val traits = mutableListOf<JsonElement>()
    val names = mutableSetOf<String>()
    val risks = mapOf("high" to 3, "neutral" to 2, "low" to 1)
    for (report in records) {
      val source = runCatching { Json.parseToJsonElement(report.signalsJSON).jsonObject }.getOrElse { JsonObject(emptyMap()) }
      // For these three keys, the first report in list order that has a value supplies it.
      for (name in listOf("apoe", "aldh2", "ancestry")) if (objects[name] == null) source[name]?.let { objects[name] = it }
      for ((name, value) in (source["diseases"] as? JsonObject) ?: emptyMap()) {
        val incoming = value as? JsonObject ?: continue; val current = diseases[name]
        if (current == null) { diseases[name] = incoming; continue }
        // The entry with the higher risk level wins; notes from both are combined
        val chosen = if ((risks[incoming.str("risk")] ?: 0) > (risks[current.str("risk")] ?: 0)) incoming else current
        val output = chosen.toMutableMap()
        val note = unique(listOf(current.str("note"), incoming.str("note"))).joinToString("；")
        output["note"] = JsonPrimitive(if (current.str("risk") == incoming.str("risk")) note else "$note；不同报告的风险结论不一致，暂保留较高关注级别，请结合报告明细向专业人员复核。")
        diseases[name] = JsonObject(output)
      }
      for ((name, value) in (source["pgx"] as? JsonObject) ?: emptyMap()) {
        val incomingObject = value as? JsonObject ?: continue
        val incoming = incomingObject.toMutableMap(); val current = pgx[name]
        if (current != null) {
          for (key in listOf("note", "phenotype")) incoming[key] = JsonPrimitive(unique(listOf(current.str(key), incomingObject.str(key))).joinToString("；"))
          // Once any report marks a drug "warn", later reports cannot clear it, even though their
          // other fields overwrite earlier ones.
          if (current.str("kind") == "warn") incoming["kind"] = JsonPrimitive("warn")
        }
        pgx[name] = JsonObject(incoming)
      }
      // A trait is kept only the first time its key, built from the entry's sorted() text,
      // appears.
      for (entry in (source["traits"] as? JsonArray) ?: emptyList()) if (names.add(entry.sorted().toString())) traits += entry
    }
    objects["diseases"] = JsonObject(diseases); objects["pgx"] = JsonObject(pgx); objects["traits"] = JsonArray(traits)
    objects["source"] = buildJsonObject { put("system", "mellatec"); put("report_count", records.size) }
    return JsonObject(objects).sorted().toString()
  }
}
