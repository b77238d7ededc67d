package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState
import cn.mellatec.health.ai.GeneReportData

// Small helpers that read or set the string and report values held in MutableState slots
// by the gene views.
private fun setGeneReportData(state: MutableState<GeneReportData>, data: GeneReportData) {
    // Assigning value makes Compose recompose whatever read this state.
    state.value = data
}

private fun setGeneReportViewText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getSearchQuery(state: MutableState<String>): String {
    // A read during composition subscribes the caller to later query changes.
    return state.value
}

private fun setSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSectionListText(state: MutableState<String>, value: String) {
    state.value = value
}
