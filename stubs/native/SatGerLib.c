/*
 * Stand-in for libSatGerLib.so, the SAT maker's native library, with its 14 request builders.
 * Each builds the request of one SAT command: the command's name and its arguments joined by '|',
 * between two quotes that SatGerLib drops before sending. Built for the machine by the build.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* types: one letter per argument, 'i' for a jint, 's' for a jstring */
static jstring request(JNIEnv *env, const char *name, const char *types, ...) {
    int count = (int) strlen(types);
    const char *text[5];
    jstring strings[5];
    char numbers[5][12];
    size_t length = strlen(name) + 3;
    va_list args;
    va_start(args, types);
    for (int i = 0; i < count; i++) {
        strings[i] = NULL;
        if (types[i] == 'i') {
            snprintf(numbers[i], sizeof numbers[i], "%d", (int) va_arg(args, jint));
            text[i] = numbers[i];
        } else {
            strings[i] = va_arg(args, jstring);
            text[i] = strings[i] ? (*env)->GetStringUTFChars(env, strings[i], NULL) : "";
        }
        length += strlen(text[i]) + 1;
    }
    va_end(args);
    char *out = malloc(length);
    char *end = out + sprintf(out, "\"%s", name);
    for (int i = 0; i < count; i++) {
        end += sprintf(end, "|%s", text[i]);
        if (strings[i]) {
            (*env)->ReleaseStringUTFChars(env, strings[i], text[i]);
        }
    }
    strcpy(end, "\"");
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

#define BUILDER(method) JNIEXPORT jstring JNICALL Java_com_gardera_alvonia_sat_satger_SatGerLib_##method

BUILDER(NtvAssociarAssinatura)(JNIEnv *env, jobject lib, jint sessao, jstring codigo, jstring cnpj, jstring assinatura) {
    return request(env, "AssociarAssinatura", "isss", sessao, codigo, cnpj, assinatura);
}

BUILDER(NtvAtivarSAT)(JNIEnv *env, jobject lib, jint sessao, jint subComando, jstring codigo, jstring cnpj, jint cUF) {
    return request(env, "AtivarSAT", "iissi", sessao, subComando, codigo, cnpj, cUF);
}

BUILDER(NtvAtualizarSoftwareSAT)(JNIEnv *env, jobject lib, jint sessao, jstring arquivo) {
    return request(env, "AtualizarSoftwareSAT", "is", sessao, arquivo);
}

BUILDER(NtvBloquearSAT)(JNIEnv *env, jobject lib, jint sessao, jstring codigo) {
    return request(env, "BloquearSAT", "is", sessao, codigo);
}

BUILDER(NtvCancelarUltimaVenda)(JNIEnv *env, jobject lib, jint sessao, jstring codigo, jstring cnpj, jstring dados) {
    return request(env, "CancelarUltimaVenda", "isss", sessao, codigo, cnpj, dados);
}

BUILDER(NtvConfigurarInterfaceDeRede)(JNIEnv *env, jobject lib, jint sessao, jstring codigo, jstring dados) {
    return request(env, "ConfigurarInterfaceDeRede", "iss", sessao, codigo, dados);
}

BUILDER(NtvConsultarNumeroSessao)(JNIEnv *env, jobject lib, jint sessao, jstring codigo, jint numero) {
    return request(env, "ConsultarNumeroSessao", "isi", sessao, codigo, numero);
}

BUILDER(NtvConsultarSAT)(JNIEnv *env, jobject lib, jint sessao) {
    return request(env, "ConsultarSAT", "i", sessao);
}

BUILDER(NtvConsultarStatusOperacional)(JNIEnv *env, jobject lib, jint sessao, jstring codigo) {
    return request(env, "ConsultarStatusOperacional", "is", sessao, codigo);
}

BUILDER(NtvDesbloquearSAT)(JNIEnv *env, jobject lib, jint sessao, jstring codigo) {
    return request(env, "DesbloquearSAT", "is", sessao, codigo);
}

BUILDER(NtvEnviarDadosVenda)(JNIEnv *env, jobject lib, jint sessao, jstring codigo, jstring dados) {
    return request(env, "EnviarDadosVenda", "iss", sessao, codigo, dados);
}

BUILDER(NtvExtrairLogs)(JNIEnv *env, jobject lib, jint sessao, jstring codigo) {
    return request(env, "ExtrairLogs", "is", sessao, codigo);
}

BUILDER(NtvTesteFimAFim)(JNIEnv *env, jobject lib, jint sessao, jstring codigo, jstring dados) {
    return request(env, "TesteFimAFim", "iss", sessao, codigo, dados);
}

BUILDER(NtvTrocarCodigoDeAtivacao)(JNIEnv *env, jobject lib, jint sessao, jstring codigo, jint opcao, jstring novo, jstring confirmacao) {
    return request(env, "TrocarCodigoDeAtivacao", "isiss", sessao, codigo, opcao, novo, confirmacao);
}
