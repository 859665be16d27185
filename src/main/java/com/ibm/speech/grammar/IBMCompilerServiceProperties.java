/*
 * Names and accepted values for the compiler service settings read and written by
 * IBMCompilerConfig. Names under the IBMCompilerService., compiler. and decoder. prefixes are the
 * ones IBMCompilerConfig.enumerate lists. Each compiler.* boolean maps to one CommDefs compile
 * flag, and the VALUE_ strings are the only values validate accepts for the names it restricts.
 */
package com.ibm.speech.grammar;

/**
 * Names for the properties of the IBM grammar compiler service.
 *
 */
interface IBMCompilerServiceProperties
{
  String ADD_OPTIONS_TO_STREAM = "IBMCompilerService.addOptionsToStream";

  String AUTO_USE_TAGS = "IBMCompilerService.autoUseTags";

  String CHECK_DUPLICATE_TEMP_RULES  = "IBMCompilerService.checkDuplicateTempRules";

  String ACTIVATE_PUBLIC_RULES = "IBMCompilerService.activatePublicRules";

  String LANGUAGE_DECLARATION_OPTIONAL  = "IBMCompilerService.languageDeclarationOptional";

  /**
   * validate rewrites underscores to hyphens for this name, so en_US is stored as en-US.
   */
  String SPEECH_LANGUAGE = "IBMCompilerService.Speech-Language";

  String DEFAULT_MODE = "IBMCompilerService.Default-Mode";

  String SAVE_GRAMMAR_PKG = "IBMCompilerService.Save-Grammar-PKG";

  String TASK_ID = "IBMCompilerService.TaskId";

  String SPCH_ROOT = "IBMCompilerService.SPCH_ROOT";

  String SPCH_RO = "IBMCompilerService.SPCH_RO";

  String PKG_MODE = "IBMCompilerService.PKG-Mode";

  String STACK_LIMIT = "IBMCompilerService.StackLimit";

  String CHECK_PKG_MODE = "IBMCompilerService.checkPkgMode";

  // Hidden properties for development testing only

  String GARBAGE_SUPPORT = "IBMCompilerService.GARBAGE_SUPPORT";

  String GC_ENV = "IBMCompilerService.GC-ENV";

  String COMPILER_EQUALIZE_ARCS = "compiler.equalizeArcs";

  String COMPILER_EQUALIZE_SENTENCES = "compiler.equalizeSentences";

  String COMPILER_USE_NULL_ARCS = "compiler.useNullArcs";

  String COMPILER_USE_ANNOTATIONS = "compiler.useAnnotations";

  String COMPILER_USE_TRANSLATIONS = "compiler.useTranslations";

  String COMPILER_PERPLEXITY = "compiler.perplexity";

  String COMPILER_KEEP_TAGS = "compiler.keepTags";

  String COMPILER_ADD_PARSE_TAGS = "compiler.addParseTags";

  /**
   * Booleans must match these exactly when set, though getBoolean tests for true without regard to
   * case.
   */
  String VALUE_TRUE = "true";

  String VALUE_FALSE = "false";

  String VALUE_MODE_VOICE = "voice";

  String VALUE_MODE_DTMF = "dtmf";

  String VALUE_GRAMMAR_FORMAT_STANDARD = "standard";

  String VALUE_GRAMMAR_FORMAT_ALL = "all";

  /**
   * The only PKG-Mode values validate accepts.
   */
  String VALUE_PKG_MODE_STACK = "stack";

  String VALUE_PKG_MODE_LEAFGRAPH = "leafgraph";

  /**
   * validate accepts any GC-ENV value, so these two names are not enforced.
   */
  String VALUE_GC_ENV_WVS = "WVS";

  String VALUE_GC_ENV_COMMANDLINE = "commandline";

  // Default recursion stack limit
  String VALUE_STACK_LIMIT = "500";

  String OBJ_CLIENT_SESSION = "IBMCompilerService.Object.ClientSession";
}
