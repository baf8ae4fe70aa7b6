package cn.evvonia.cherrycall.ui.components

import androidx.compose.runtime.Composable

object `ComposableSingletons$PrivacyGuideDialogKt` {
  /**
   * Both trailing callbacks are empty lambdas, so the dialog's actions have no effect; the message
   * is concatenated into one string.
   */
  internal val lambda_1: @Composable() () -> Unit = {
    PrivacyGuideDialog ("亲爱的用户，欢迎您使用小樱桃电话!我们重视用户隐私并会严格按照相关法律法规的要求以及小樱桃电话《隐私政策》的约定保护您的权益，我们特别提醒您注意以下事项：\n" +
            "- 在使用小樱桃电话 App 前，为便于您更详细了解您的权利和义务，请仔细阅读我们的《隐私政策》，并做出是否同意授权的决定。\n"+
            "- 在使用过程中，请根据您的需求谨慎授权您的个人信息。您可以通过《隐私政策》了解我们如何收集、使用、存储和保护您的个人信息，如有任何疑问或担忧，请随时联系我们的客服团队。为保障小樱桃电话 App 稳定运行或提供服务，小樱桃电话 App 需向您申请必要的手机权限，包括蓝牙权限（用于使用蓝牙设备建立通话）、麦克风权限（用于建立语音通话）以及《隐私政策》中所列举的其他具体使用功能时所需申请的权限类型。在小樱桃电话 App 系统设置中，您可以自行查看并管理（开启或关闭）相应权限。",
            {},
            {});
  }
}
