package cn.mellatec.health.onboarding

/** 引导流的阶段。 */
enum class Step { welcome, questionnaire, women, interview, checkup, gene, generating, intro }
